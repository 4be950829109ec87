// Stand-in for the AWS Mobile SDK library com.amazonaws.mobileconnectors.apigateway (aws-android-sdk-apigateway-core),
// which no registry serves. build(Class) returns a java.lang.reflect.Proxy of a generated client interface:
// every call becomes an HTTPS request to the endpoint of the interface's @Service, at the method's
// @Operation path and HTTP method. @Parameter arguments go into the query string, the one argument without
// it is the JSON request body, and the JSON response is read into the method's return type (Moshi).
// Requests carry the x-api-key header given to apiKey(). Failed connections and 5xx answers are retried up
// to ClientConfiguration.getMaxErrorRetry() times; an HTTP error answer throws ApiClientException whose
// error message is the response body; a connection failure throws AmazonClientException.
// The credentials provider is kept but requests are not signed (the stand-in service checks the API key).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.squareup.moshi.Moshi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApiClientFactory {

    private String apiKey;
    private AWSCredentialsProvider credentialsProvider;
    private ClientConfiguration clientConfiguration = new ClientConfiguration();
    private final Moshi moshi = new Moshi.Builder().build();

    public ApiClientFactory apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.credentialsProvider = provider;
        return this;
    }

    public ApiClientFactory clientConfiguration(ClientConfiguration configuration) {
        this.clientConfiguration = configuration;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        Service service = apiClass.getAnnotation(Service.class);
        if (service == null) {
            throw new IllegalArgumentException(apiClass.getName() + " has no @Service endpoint");
        }
        final String endpoint = service.endpoint();
        final String key = apiKey;
        final ClientConfiguration config = clientConfiguration;
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return apiClass.getName() + "@" + endpoint;
                }
            }
            return invoke(endpoint, key, config, method, args);
        };
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass}, handler);
    }

    private Object invoke(String endpoint, String key, ClientConfiguration config, Method method, Object[] args) {
        Operation operation = method.getAnnotation(Operation.class);
        if (operation == null) {
            throw new IllegalArgumentException(method.getName() + " has no @Operation");
        }

        StringBuilder url = new StringBuilder(endpoint).append(operation.path());
        String body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        Type[] types = method.getGenericParameterTypes();
        char separator = '?';
        for (int i = 0; args != null && i < args.length; i++) {
            Parameter parameter = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Parameter) parameter = (Parameter) annotation;
            }
            if (parameter == null) {
                body = moshi.adapter(types[i]).toJson(args[i]);
            } else if (args[i] != null) {
                // Every @Parameter goes into the query string here whatever its location, and null
                // arguments are left out. The SDK instead places parameters into the path, query
                // or headers according to their location.
                url.append(separator).append(encode(parameter.name())).append('=').append(encode(String.valueOf(args[i])));
                separator = '&';
            }
        }

        int retries = Math.max(config.getMaxErrorRetry(), 0);
        for (int attempt = 0; ; attempt++) {
            int status;
            String response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getSocketTimeout());
                connection.setRequestMethod(operation.method());
                connection.setRequestProperty("Accept", "application/json");
                if (key != null) connection.setRequestProperty("x-api-key", key);
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                status = connection.getResponseCode();
                response = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                connection.disconnect();
            } catch (IOException e) {
                if (attempt < retries) continue;
                throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
            }

            if (status >= 500 && attempt < retries) continue;
            if (status >= 300) {
                ApiClientException exception = new ApiClientException(response);
                exception.setStatusCode(status);
                exception.setServiceName(endpoint);
                throw exception;
            }
            if (method.getReturnType() == void.class || response.isEmpty()) {
                return null;
            }
            try {
                return moshi.adapter(method.getGenericReturnType()).fromJson(response);
            } catch (IOException e) {
                throw new AmazonClientException("Unable to parse the response of " + operation.path() + ": " + e.getMessage(), e);
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
