// Stand-in for the AWS Mobile SDK library com.amazonaws.mobileconnectors.apigateway (aws-android-sdk-apigateway-core),
// which no registry serves: names the service endpoint of a generated API client interface.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    /** Base URL of the API stage, e.g. "https://host/prod"; operation paths are appended to it. */
    String endpoint();
}
