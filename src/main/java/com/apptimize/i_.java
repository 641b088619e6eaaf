package com.apptimize;

/** Invalid SDK settings (Properties) found at setup. */
class i_ extends Exception {
    i_(String message) {
        super(message);
    }
}
