/*
 * Reads a system property once, when the class initializes, and exposes whether stack recording is
 * on as a constant: an absent, empty or "off" value means disabled, and "on" means enabled.
 */
package app.coroutines;

import kotlin.jvm.JvmField;

/**
 * StackRecorder configuration
 */
public final class StackRecorderConfig {
   @JvmField
   public static final boolean enabled;

   static {
       String property = System.getProperty("ru.gildor.coroutines.okhttp.stackrecorder");
       boolean value;
       if (property == null) {
           value = false;
       } else {
           switch (property) {
               case "on":
                   value = true;
                   break;
               case "off":
               case "":
                   value = false;
                   break;
               default:
                   // Any other value fails class initialization, so a typo shows up at first use
                   // instead of quietly disabling recording.
                   throw new IllegalStateException("System property 'ru.gildor.coroutines.okhttp.stackrecorder' has unrecognized value '" + property + '\'');
           }
       }
       enabled = value;
   }
}
