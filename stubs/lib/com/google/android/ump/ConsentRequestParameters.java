// Stand-in for the User Messaging Platform (not served here). No consent is required here: the
// update succeeds, no form shows, the listeners hear null and ads may be requested.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        /**
         * No consent is asked here, so the age tag changes nothing.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
