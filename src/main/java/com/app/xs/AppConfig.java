package com.app.xs;

public class AppConfig {

    // Base URL (tanpa /api)
    public static final String BASE_URL = "https://attendance.example";

    // Base API
    public static final String API_URL = "https://attendance.example/api";
}
