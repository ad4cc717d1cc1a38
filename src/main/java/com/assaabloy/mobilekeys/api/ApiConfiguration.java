package com.assaabloy.mobilekeys.api;

/**
 * Configuration settings for the Mobile Keys SDK.
 */
@SuppressWarnings("WeakerAccess")
public class ApiConfiguration {
    private final String applicationId;
    private final String applicationDescription;

    /**
     * Package-private so that instances come only from Builder.build(), which guarantees both
     * values are non-null and non-empty.
     */
    ApiConfiguration(String applicationId, String applicationDescription) {
        this.applicationId = applicationId;
        this.applicationDescription = applicationDescription;
    }

    /**
     * Getter for application id.
     *
     * @return application id
     */
    public String applicationId() {
        return applicationId;
    }

    /**
     * Getter for application description.
     *
     * @return application description
     */
    public String applicationDescription() {
        return applicationDescription;
    }

    /**
     * Implementation of the builder pattern for API configuration.
     */
    public static class Builder {
        /**
         * Both fields stay null until their setters are called. build() rejects null and empty
         * values alike.
         */
        private String applicationId;
        private String applicationDescription;

        /**
         * Setter for application id.
         *
         * @param applicationId application id
         * @return the builder
         */
        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Setter for application description.
         *
         * @param applicationDescription application description
         * @return the builder
         */
        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        /**
         * Create an {@link ApiConfiguration} instance
         *
         * @return the created instance
         */
        public ApiConfiguration build() {
            // The id is checked before the description, so when both are missing the exception
            // names the application id.
            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id must be specified");
            }

            if (applicationDescription == null || applicationDescription.length() == 0) {
                throw new IllegalArgumentException("Application description must be specified");
            }

            return new ApiConfiguration(applicationId, applicationDescription);
        }
    }
}
