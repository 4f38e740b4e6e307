package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

/**
 * The social config: the terms tweets are filtered by and the Twitter accounts whose tweets are
 * shown, in groups that say whether the filter applies to them. Serializable, since SocialConfig
 * saves it to a file.
 */
public class SocialConfigJson implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Account implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute(name = "userID")
        public long userID;
    }

    public static class AccountsCollection implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute(name = "applyTermsFilter")
        public boolean applyTermsFilter;

        @JsonParsableAttribute(name = "accounts")
        public Account[] accounts;
    }

    @JsonParsableAttribute(name = "filterTerms")
    public String[] filterTerms;

    @JsonParsableAttribute(name = "accountsCollection")
    public AccountsCollection[] accountsCollection;
}
