package com.norvario;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.norvario.model.PushAnalytics;
import com.norvario.model.PushAnalyticsResult;
import com.norvario.model.PushChannelsList;
import com.norvario.model.PushChannelsRegister;
import com.norvario.model.PushChannelsRegisterResult;
import com.norvario.model.PushDeviceRegister;
import com.norvario.model.PushDeviceRegisterResult;
import com.norvario.model.PushHistoryGet;
import com.norvario.model.VerifyPush;

/**
 * Client of the push API (device and channel registration, verification, history, analytics), built by
 * ApiClientFactory.build(OcvappsClient.class). Each method is one HTTPS request; bodies and responses are
 * JSON in the com.norvario.model classes. An HTTP error answer throws ApiClientException.
 */
@Service(endpoint = "https://push.api.appvendor.example/prod")
public interface OcvappsClient {

    /** Registers the device token of an app's install. */
    @Operation(path = "/push/registerDevice", method = "POST")
    PushDeviceRegisterResult pushRegisterDevicePost(PushDeviceRegister body);

    /** Lists the app's push channels (messages, content, mass). */
    @Operation(path = "/push/channels/pushList", method = "GET")
    PushChannelsList pushChannelsPushListGet(@Parameter(name = "appID") String appID);

    /** Registers or deregisters the device token on channels. */
    @Operation(path = "/push/registerChannels", method = "POST")
    PushChannelsRegisterResult pushRegisterChannelsPost(PushChannelsRegister body);

    /** Checks the device token's registration; notify is "true" or "false" as a string, or empty. */
    @Operation(path = "/push/verify", method = "GET")
    VerifyPush pushVerifyGet(@Parameter(name = "token") String token,
                             @Parameter(name = "appID") String appID,
                             @Parameter(name = "notify") String notify);

    /** The push history of the channels the token is registered on; channel and pushID narrow it when not empty. */
    @Operation(path = "/push/history", method = "GET")
    PushHistoryGet pushHistoryGet(@Parameter(name = "appID") String appID,
                                  @Parameter(name = "channel") String channel,
                                  @Parameter(name = "token") String token,
                                  @Parameter(name = "pushID") String pushID);

    /** Records that a push was opened. */
    @Operation(path = "/push/analytics", method = "POST")
    PushAnalyticsResult pushAnalyticsPost(PushAnalytics body);
}
