/*
 * A plain data holder with three string properties and their getters and setters. It does no
 * checking, so any value, including null, is stored and returned exactly as given.
 */
package com.ellarex;

/**
 * 蓝牙打印机信息: one printer in the module's answers, as "btName", "btAddress" and "status".
 */
public class PrintBT {
    private String btName;
    private String btAddress;
    private String status;

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
