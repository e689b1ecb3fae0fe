/*
 * Stand-in for the chat UI kit's Atlas type (not served): only its two participant interfaces,
 * which TriprUser and TriprUserProvider implement.
 */
package com.layer.atlas;

import java.util.Map;

public final class Atlas {
    private Atlas() {
    }

    /** A person shown in chat. */
    public interface Participant {
        String getFirstName();

        String getLastName();

        String getPlaceName();

        String getProfilePhotoUrl();
    }

    /** Looks chat participants up by their participant id. */
    public interface ParticipantProvider {
        Map<String, Participant> getParticipants(String filter, Map<String, Participant> result);

        Participant getParticipant(String userId);
    }
}
