/*
 * Makes mmuuid identifiers, each wrapping a new random UUID; equality, hashing and the string form
 * all come from the wrapped UUID.
 */
package com.brabelia.core.id;

import java.util.UUID;

/**
 * Makes universally unique identifiers (random UUIDs) of the protocol <code>mmuuid</code>.
 */
public class UUIDFactory implements ObjectIDFactory {

    public static final String PROTOCOL = "mmuuid"; //$NON-NLS-1$

    public String getProtocol() {
        return PROTOCOL;
    }

    public ObjectID create() {
        return new UUIDObjectID(UUID.randomUUID());
    }

    private static class UUIDObjectID implements ObjectID {
        private final UUID uuid;

        UUIDObjectID(UUID uuid) {
            this.uuid = uuid;
        }

        public String getProtocol() {
            return PROTOCOL;
        }

        public boolean equals(Object obj) {
            return obj instanceof UUIDObjectID && ((UUIDObjectID) obj).uuid.equals(uuid);
        }

        public int hashCode() {
            return uuid.hashCode();
        }

        /**
         * Gives the protocol, a colon and the UUID's standard text form.
         */
        public String toString() {
            return PROTOCOL + ":" + uuid; //$NON-NLS-1$
        }
    }
}
