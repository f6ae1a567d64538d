package com.garsanex.offerwall;

/** Money the offer wall server owes the player for a completed offer. */
public class TransactionObj {
    public String transactionId;
    public int money;
}
