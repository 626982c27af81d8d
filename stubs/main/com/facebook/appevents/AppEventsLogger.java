// Stand-in for the Facebook SDK app events (not served here): logged purchases are kept in a list that tests
// can read instead of being sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
	// One logged purchase. The parameters are a copy taken when it was logged.
	public static class LoggedPurchase
	{
		public final BigDecimal amount;
		public final Currency currency;
		public final Bundle parameters;

		LoggedPurchase(BigDecimal amount, Currency currency, Bundle parameters)
		{
			this.amount = amount;
			this.currency = currency;
			this.parameters = parameters;
		}
	}

	// Every purchase logged by any logger, oldest first. Tests may read and clear it.
	public static final List<LoggedPurchase> loggedPurchases = Collections.synchronizedList(new ArrayList<LoggedPurchase>());

	private AppEventsLogger()
	{
	}

	public static void activateApp(Application application)
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters)
	{
		loggedPurchases.add(new LoggedPurchase(purchaseAmount, currency, parameters != null ? new Bundle(parameters) : null));
	}
}
