/*
 * Implementers receive the entered code together with its redeem flag and source tag.
 */
package com.tordenex.bookshelf.listeners;

/**
 * Receives the access code that the user entered.
 */
public interface AccessCodeListener {

	void onCodeEntered(String code, boolean redeemable, String sourceTag);
}
