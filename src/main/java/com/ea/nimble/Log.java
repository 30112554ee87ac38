package com.ea.nimble;

/**
 * Nimble's logging. The source of a message is a tag string, a Class or any object; the tag is
 * the string itself or the simple name of the class.
 */
public class Log
{
    public static class Helper
    {
        public static void LOGD(Object source, String message)
        {
            android.util.Log.d(tagOf(source), message);
        }

        public static void LOGI(Object source, String message)
        {
            android.util.Log.i(tagOf(source), message);
        }

        public static void LOGW(Object source, String message)
        {
            android.util.Log.w(tagOf(source), message);
        }

        public static void LOGE(Object source, String message)
        {
            android.util.Log.e(tagOf(source), message);
        }

        /**
         * Error from a static context, where the source is usually a plain tag.
         */
        public static void LOGES(Object source, String message)
        {
            LOGE(source, message);
        }

        private static String tagOf(Object source)
        {
            if (source instanceof String)
            {
                return (String) source;
            }
            Class<?> cls = (source instanceof Class) ? (Class<?>) source : source.getClass();
            return cls.getSimpleName();
        }
    }
}
