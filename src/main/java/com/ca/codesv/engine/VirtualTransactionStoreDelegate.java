/*
 * Single-method interface for a receiver of virtual transactions.
 */
package com.ca.codesv.engine;

interface VirtualTransactionStoreDelegate {

	void addVirtualTransaction(VirtualTransaction txn);
	
}
