// Stand-in for the AWS Mobile SDK library com.amazonaws.mobileconnectors.apigateway (aws-android-sdk-apigateway-core),
// which no registry serves: marks an operation argument that is sent as a query parameter. An argument
// without this annotation is the request body (JSON).
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The library's Parameter also has a location element (path, query or header); this one has only a
 * name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    /** Name of the query parameter. */
    String name();
}
