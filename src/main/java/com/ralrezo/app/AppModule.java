/*
 * Guice module that wires each interface the app uses to one concrete class, so code that asks the
 * injector for the interface gets that implementation. No scope is set on these bindings. Because
 * the injector builds Preferences through this binding, it also runs that class's @Inject
 * initialize method. Without that call, the class would have no preferences file to read from.
 */
package com.ralrezo.app;

import com.google.inject.AbstractModule;
import com.ralrezo.api.RestMethod;
import com.ralrezo.api.TransactionFactory;
import com.ralrezo.api.interfaces.IRestMethod;
import com.ralrezo.api.interfaces.ITransactionFactory;
import com.ralrezo.app.models.Preferences;
import com.ralrezo.app.models.SharedResources;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.LoginActivity;
import com.ralrezo.app.views.WebViewActivity;
import com.ralrezo.app.views.interfaces.IForecastActivity;
import com.ralrezo.app.views.interfaces.IForecastRequestActivity;
import com.ralrezo.app.views.interfaces.ILoginActivity;
import com.ralrezo.app.views.interfaces.IWebViewActivity;

public class AppModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ITransactionFactory.class).to(TransactionFactory.class);
		bind(IRestMethod.class).to(RestMethod.class);
		bind(ILoginActivity.class).to(LoginActivity.class);
		bind(IForecastRequestActivity.class).to(ForecastRequestActivity.class);
		bind(IForecastActivity.class).to(ForecastActivity.class);
		bind(IWebViewActivity.class).to(WebViewActivity.class);
		bind(IPreferences.class).to(Preferences.class);
		bind(ISharedResources.class).to(SharedResources.class);
	}
}
