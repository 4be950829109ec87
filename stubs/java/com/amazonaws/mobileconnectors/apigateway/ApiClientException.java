// Stand-in for the AWS Mobile SDK library com.amazonaws.mobileconnectors.apigateway (aws-android-sdk-apigateway-core),
// which no registry serves: thrown by a client built by ApiClientFactory when the service answers with an
// HTTP error status. getErrorMessage() is the response body, getStatusCode() the HTTP status.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonServiceException;

public class ApiClientException extends AmazonServiceException {

    public ApiClientException(String errorMessage) {
        super(errorMessage);
    }
}
