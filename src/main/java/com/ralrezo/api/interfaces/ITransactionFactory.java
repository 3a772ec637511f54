/*
 * Builds a Transaction for the requested Type and may raise IllegalArgumentException.
 */
package com.ralrezo.api.interfaces;

public interface ITransactionFactory {
	Transaction create(Transaction.Type type) throws IllegalArgumentException;
}
