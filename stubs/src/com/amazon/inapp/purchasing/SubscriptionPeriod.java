// Stand-in for the Amazon In-App Purchasing SDK's SubscriptionPeriod.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
	private final Date mStartDate;

	public SubscriptionPeriod(Date startDate) {
		mStartDate = startDate;
	}

	public Date getStartDate() {
		return mStartDate;
	}
}
