package unnamed;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for the tests: the machines that run them have no sound card, and without
 * one the host's MIDI players cannot be realized. This mixer takes whatever is played and drops it,
 * at the pace a real line would, so that the game's music starts and stops as on a phone.
 */
public final class NullAudioDevice extends MixerProvider {
    /**
     * An empty subclass, since Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "Drops all sound", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each call builds a fresh proxy.
        return INFO.equals(info) ? (Mixer) device() : null;
    }

    /** One object that is both the mixer and the line it hands out. */
    private static Object device() {
        // 44.1 kHz, 16-bit stereo: 4 bytes a frame, 176400 bytes a second.
        AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        // Buffer sizes from 0 to 1 << 20 bytes.
        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format, 0, 1 << 20);
        return Proxy.newProxyInstance(NullAudioDevice.class.getClassLoader(),
                new Class<?>[] {Mixer.class, SourceDataLine.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMixerInfo":
                            return INFO;
                        case "getSourceLineInfo":
                            return new Line.Info[] {lineInfo};
                        case "getTargetLineInfo":
                        case "getSourceLines":
                        case "getTargetLines":
                            // Empty arrays of each method's own element type: no target lines and
                            // no open lines.
                            return method.getReturnType().cast(java.lang.reflect.Array.newInstance(
                                    method.getReturnType().getComponentType(), 0));
                        case "isLineSupported":
                            // Only source lines are offered.
                            return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
                        case "getLine":
                            return device();
                        case "getLineInfo":
                            return lineInfo;
                        case "getFormat":
                            return format[0];
                        case "write":
                            // Sleeps as long as the bytes would take to play, for example 17640
                            // bytes sleep 100 ms.
                            Thread.sleep((int) args[2] * 1000L / (4 * 44100));
                            return args[2];
                        case "getBufferSize":
                        case "available":
                        case "getMaxLines":
                            // 4410 frames of 4 bytes, a tenth of a second.
                            return 4 * 4410;
                        case "isOpen":
                        case "isRunning":
                        case "isActive":
                            return true;
                        case "hashCode":
                            // Identity-based, since the proxy sends Object's methods through this
                            // handler too.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "NullAudioDevice";
                        default:
                            Class<?> type = method.getReturnType();
                            // Primitive returns need a boxed zero, because a null would throw when
                            // unboxed.
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0
                                    : type == long.class ? 0L : type == float.class ? 0f : null;
                    }
                });
    }
}
