// Stand-in for the AWS Mobile SDK library com.amazonaws.mobileconnectors.apigateway (aws-android-sdk-apigateway-core),
// which no registry serves: the HTTP method and path of one operation of a generated API client.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    /** Path below the service endpoint, starting with "/". */
    String path();

    /** HTTP method: "GET" or "POST". */
    String method();
}
