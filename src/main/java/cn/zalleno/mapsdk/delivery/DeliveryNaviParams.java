/*
 * Immutable, serializable navigation parameters assembled through Builder. The private constructor
 * normalizes both languages, and the voice language falls back to the interface language when none
 * is set. It rejects a missing or invalid task ID, revision, destination, vehicle type or
 * destination name. sameTask compares only the identifying fields, so two instances that differ
 * only in name, languages or flags count as the same task.
 */
package cn.zalleno.mapsdk.delivery;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.io.Serializable;
import java.util.Objects;

/** Immutable parameters for delivery navigation. */
public final class DeliveryNaviParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String language;
    public final String voiceLanguage;
    public final String taskId;
    public final long revision;
    public final DeliveryPoint destination;
    public final String destinationName;
    public final DeliveryVehicleType vehicleType;
    public final boolean voiceEnabled;
    public final boolean recordJourney;

    /** Voice language; null inherits the interface language. */
    public String getEffectiveVoiceLanguage() {
        return SdkLanguage.effectiveVoiceLanguage(voiceLanguage);
    }

    private DeliveryNaviParams(Builder builder) {
        language = SdkLanguage.normalize(builder.language);
        voiceLanguage = SdkLanguage.normalize(
                builder.voiceLanguage == null ? builder.language : builder.voiceLanguage);
        // taskId must be non-null, non-blank and at most 160 characters, and revision must not be
        // negative. For example, "  " fails the trim check.
        taskId = Objects.requireNonNull(builder.taskId, "taskId");
        if (taskId.trim().isEmpty() || taskId.length() > 160 || builder.revision < 0) {
            throw new IllegalArgumentException("Invalid task ID or revision");
        }
        revision = builder.revision;
        // A null destination or vehicle type throws NullPointerException naming the field.
        destination = Objects.requireNonNull(builder.destination, "destination");
        vehicleType = Objects.requireNonNull(builder.vehicleType, "vehicleType");
        destinationName = builder.destinationName;
        // The builder defaults the name, so only an explicitly null, blank or over-160-character
        // name reaches this rejection.
        if (destinationName == null || destinationName.trim().isEmpty()
                || destinationName.length() > 160) {
            throw new IllegalArgumentException("Invalid destination name");
        }
        voiceEnabled = builder.voiceEnabled;
        recordJourney = builder.recordJourney;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Coordinates are compared exactly with ==, so any shift counts as a different task.
     * Destination name, languages, voice and journey flags are ignored.
     */
    public boolean sameTask(DeliveryNaviParams other) {
        return other != null && taskId.equals(other.taskId) && revision == other.revision
                && vehicleType == other.vehicleType
                && destination.latitude == other.destination.latitude
                && destination.longitude == other.destination.longitude;
    }

    public static final class Builder {
        private String language = "zh-CN";
        private String voiceLanguage = null;
        private String taskId;
        private long revision;
        private DeliveryPoint destination;
        private String destinationName = "目的地";
        private DeliveryVehicleType vehicleType;
        private boolean voiceEnabled = true;
        private boolean recordJourney;

        /** Navigation-screen interface language; defaults to Simplified Chinese. */
        public Builder language(String value) {
            this.language = value;
            return this;
        }

        /** Announcement language, independent from the interface. */
        public Builder voiceLanguage(String value) {
            this.voiceLanguage = value;
            return this;
        }

        public Builder taskId(String value) { this.taskId = value; return this; }
        public Builder revision(long value) { this.revision = value; return this; }
        public Builder destination(DeliveryPoint value) { this.destination = value; return this; }
        public Builder destinationName(String value) { this.destinationName = value; return this; }
        public Builder vehicleType(DeliveryVehicleType value) { this.vehicleType = value; return this; }
        public Builder voiceEnabled(boolean value) { this.voiceEnabled = value; return this; }
        public Builder recordJourney(boolean value) { this.recordJourney = value; return this; }
        /**
         * Each build reads the builder's current fields into a new instance, so a builder can be
         * changed and built again.
         */
        public DeliveryNaviParams build() { return new DeliveryNaviParams(this); }
    }
}
