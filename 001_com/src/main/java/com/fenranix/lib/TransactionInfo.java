/*
 * Plain holder for one transaction_info row, filled column by column in DbHelper.getTransactions
 * and read back through its getters. Each field is a String copied straight from the cursor, so
 * any of them may be null when that column was never written. createDate keeps the yyyy-MM-dd
 * HH:mm:ss text that DbHelper.saveTransaction stored.
 */
package com.fenranix.lib;

public class TransactionInfo {

    /**
     * gameId, account and platform have setters but no getters in this class, so they can only be
     * written.
     */
    private String gameId,account,toAccount,sid,platform;
    private String purchaseData,signature,productId,extra;
    private String createDate;

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
