package appserver;

import com.google.gson.JsonObject;

/**
 * The server stand-in's push requests.
 */
class PushHandlers {

    static void register(final AppServer server) {
        // 300 (user id, registration id): the push registration id bound to the user (0: nobody
        // logged in), kept by registration id
        server.handlers.put(300, params -> {
            String registrationId = params.get(1).getAsString();
            if (registrationId.isEmpty()) {
                throw new AppServer.BadRequest("no registration id");
            }
            if (!server.data.has("push_registrations")) {
                server.data.add("push_registrations", new JsonObject());
            }
            server.data.getAsJsonObject("push_registrations").addProperty(registrationId, params.get(0).getAsLong());
            return null;
        });
    }
}
