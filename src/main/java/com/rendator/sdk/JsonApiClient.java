package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Jsonapiclient;

/**
 * JSON API client module bound to a SipPhone.
 */
public class JsonApiClient extends ApiModule {


    /**
     * @param phone The phone to associate with the returned instance, can NOT be null
     * @return A JsonApiClient instance, or null if the current environment does NOT support JsonApiClient
     */
    public static JsonApiClient get(final SipPhone phone) {
        // Availability is probed with a request that carries only the phone handle. Callers must
        // handle a null result.
        return (JsonApiClient) phone.getModule(JsonApiClient.class, new ModuleBuilder<JsonApiClient>() {
            @Override
            public JsonApiClient build() {
                final Message.Api api = new Message.Api();
                api.jsonApiClient = new Jsonapiclient.JsonApiClientApi();
                api.jsonApiClient.phoneHandle = phone.handle();

                return isModuleAvailable(api) ? new JsonApiClient(phone) : null;
            }
        });
    }

    private final SipPhone phone;

    private JsonApiClient(SipPhone phone) {
        super();

        this.phone = phone;
    }

    private Message.Result send(Jsonapiclient.JsonApiClientApi jsonApiClient) {
        final Message.Api api = new Message.Api();
        api.jsonApiClient = jsonApiClient;
        // Every request is stamped with this phone's handle, replacing any handle already set.
        api.jsonApiClient.phoneHandle = phone.handle();

        return SipSdk.send(api);
    }

    /**
     * Connects the client to a server.
     * 
     * @param serverUri URI of the server
     * @return Command handle
     */
    public int Connect(String serverUri) {
        final Jsonapiclient.JsonApiClientApi api = new Jsonapiclient.JsonApiClientApi();
        api.connect = new Jsonapiclient.JsonApiClientApi.Connect();
        api.connect.serverUri = serverUri;

        // Returns the command handle from the SDK result, not a connection state.
        return send(api).handle;
    }

    /**
     * Shuts the client down.
     * @return Command handle
     */
    public int Shutdown() {
        final Jsonapiclient.JsonApiClientApi api = new Jsonapiclient.JsonApiClientApi();
        api.shutdown = new Jsonapiclient.JsonApiClientApi.Shutdown();

        return send(api).handle;
    }
}
