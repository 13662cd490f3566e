/*
 * Immutable set of four hide flags for the map UI, made through Builder; any flag not set on the
 * builder stays false, so that control is shown.
 */
package io.pellatro.mapwizeui;

/**
 * Which controls the map UI hides.
 */
public class PellatroFragmentUISettings {

    private final boolean compassHidden;
    private final boolean floorControllerHidden;
    private final boolean followUserButtonHidden;
    private final boolean menuButtonHidden;

    /**
     * Copies the builder's values, so changing the builder after build() leaves an instance
     * already built unchanged.
     */
    private PellatroFragmentUISettings(Builder builder) {
        this.compassHidden = builder.compassHidden;
        this.floorControllerHidden = builder.floorControllerHidden;
        this.followUserButtonHidden = builder.followUserButtonHidden;
        this.menuButtonHidden = builder.menuButtonHidden;
    }

    /**
     * Each setter returns the builder for chaining, and build() can be called more than once, each
     * time giving a new instance.
     */
    public static class Builder {

        private boolean compassHidden;
        private boolean floorControllerHidden;
        private boolean followUserButtonHidden;
        private boolean menuButtonHidden;

        public Builder compassHidden(boolean hidden) {
            this.compassHidden = hidden;
            return this;
        }

        public Builder floorControllerHidden(boolean hidden) {
            this.floorControllerHidden = hidden;
            return this;
        }

        public Builder followUserButtonHidden(boolean hidden) {
            this.followUserButtonHidden = hidden;
            return this;
        }

        public Builder menuButtonHidden(boolean hidden) {
            this.menuButtonHidden = hidden;
            return this;
        }

        public PellatroFragmentUISettings build() {
            return new PellatroFragmentUISettings(this);
        }
    }
}
