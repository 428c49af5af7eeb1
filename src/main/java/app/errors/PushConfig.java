/*
 * Holds one mutable static switch, false by default, shared process-wide.
 */
package app.errors;

/**
 * Настройка запуска по нажатию на пуш: PushLaunchActivity абстрактна и не запускается,
 * поэтому пуш всегда открывает MainActivity.
 */
public abstract class PushConfig {
    public static boolean useLaunchActivity = false;
}
