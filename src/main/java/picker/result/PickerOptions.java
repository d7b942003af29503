/*
 * Holds media picker settings: duration, multiple selection, compression, media type, quality and
 * kind. Defaults are all media, the default quality value and the default kind, with zero duration
 * and both flags false. Builder keeps its own copies of the same fields with the same defaults,
 * and build() copies them into a fresh PickerOptions. Builder has a setter only for the media
 * type, so every other built value is always its default; callers change the rest through the
 * PickerOptions setters afterwards.
 */
package picker.result;

import options.MediaPicker.AllMedia;
import options.MediaPicker.Kind;
import options.MediaPicker.MediaType;
import options.QualityOptions;

import kotlin.jvm.internal.Intrinsics;

public final class PickerOptions {
    private long duration;
    private boolean multiple;
    private boolean compressed;
    private MediaType mediaType = AllMedia.INSTANCE;
    private int quality = QualityOptions.Default.getValue();
    private Kind kind = Kind.Default.INSTANCE;

    public PickerOptions() {
    }

    public final long getDuration() {
        return this.duration;
    }

    public final Kind getKind() {
        return this.kind;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final MediaType getMediaType() {
        return this.mediaType;
    }

    public final boolean isMultiple() {
        return this.multiple;
    }

    public final boolean isCompressed() {
        return this.compressed;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public final void setKind(Kind kind) {
        // checkNotNullParameter throws on null, so kind never becomes null; setMediaType does the
        // same for mediaType.
        Intrinsics.checkNotNullParameter(kind, "<set-?>");
        this.kind = kind;
    }

    public final void setQuality(int quality) {
        this.quality = quality;
    }

    public final void setMediaType(MediaType mediaType) {
        Intrinsics.checkNotNullParameter(mediaType, "<set-?>");
        this.mediaType = mediaType;
    }

    public final void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public static final class Builder {

        private long duration;
        private boolean multiple;
        private boolean compressed;
        private MediaType mediaType = AllMedia.INSTANCE;
        private int quality = QualityOptions.Default.getValue();
        private Kind kind = Kind.Default.INSTANCE;

        public Builder() {
        }


        public final Builder setMediaType(MediaType mediaType) {
            Intrinsics.checkNotNullParameter(mediaType, "mediaType");
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Each call returns a new instance, so one Builder can produce several independent
         * PickerOptions.
         */
        public final PickerOptions build() {
            PickerOptions pickerOptions = new PickerOptions();
            pickerOptions.setMediaType(this.mediaType);
            pickerOptions.setQuality(this.quality);
            pickerOptions.setCompressed(this.compressed);
            pickerOptions.setKind(this.kind);
            pickerOptions.setMultiple(this.multiple);
            pickerOptions.setDuration(this.duration);
            return pickerOptions;
        }
    }


}
