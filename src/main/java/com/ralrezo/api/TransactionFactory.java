/*
 * Maps a transaction type to a new GET or POST transaction obtained from the RoboGuice injector of
 * the injected context, so each transaction gets its injected header group and REST method. Being
 * context-scoped, one factory serves each context.
 */
package com.ralrezo.api;

import android.content.Context;

import com.google.inject.Inject;
import com.ralrezo.api.interfaces.ITransactionFactory;
import com.ralrezo.api.interfaces.Transaction;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;
import roboguice.inject.RoboInjector;

@ContextSingleton
public class TransactionFactory implements ITransactionFactory {
    /**
     * Context injected by RoboGuice
     */
    @Inject
    Context mContext;

    /**
     * Constructor
     */
    TransactionFactory() {

    }

    @Override
    public Transaction create(Transaction.Type type) throws IllegalArgumentException {
        Transaction transaction;
        // The injector is looked up on each call from mContext, so the factory must be injected
        // before create is used.
        RoboInjector injector = RoboGuice.getInjector(mContext);

        // CORE_ types give classes whose constructors preset the base URI; plain GET and POST
        // leave it null, so callers must call setBaseUri before execute or setupRequestUri throws.
        switch (type) {
            case GET:
                transaction = injector.getInstance(WebGetTransaction.class);
                break;
            case CORE_GET:
                transaction = injector.getInstance(CoreWebGetTransaction.class);
                break;
            case POST:
                transaction = injector.getInstance(WebPostTransaction.class);
                break;
            case CORE_POST:
                transaction = injector.getInstance(CoreWebPostTransaction.class);
                break;
            // Reached for any enum value that has no case above.
            default:
                throw new IllegalArgumentException("Unknown transaction type.");
        }

        return transaction;
    }
}
