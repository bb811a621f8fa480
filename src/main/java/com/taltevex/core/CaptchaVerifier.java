/*
 * Checks a client CAPTCHA token against the provider's siteverify endpoint by posting a
 * form-encoded request and reading the JSON "success" flag from the reply. One HttpClient is
 * shared by every instance, and each verifier holds only its provider name and secret, so verify
 * can be called repeatedly. Every failure path returns false rather than throwing, whether it is
 * bad input, a network error, a non-200 status or malformed JSON.
 */
package com.taltevex.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Server-side CAPTCHA verification for reCAPTCHA and Cloudflare Turnstile.
 */
public class CaptchaVerifier {

    /**
     * Shared by all instances. The 5 second connect timeout limits connection setup, and the 10
     * second per-request timeout below limits the whole exchange.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private final String provider;
    private final String secretKey;

    public CaptchaVerifier(String provider, String secretKey) {
        this.provider = provider;
        this.secretKey = secretKey;
    }

    /**
     * Verifies a CAPTCHA token with the provider.
     * @param token The token returned from the client CAPTCHA widget
     * @param remoteIp The client IP address (optional)
     * @return true if valid
     */
    public boolean verify(String token, String remoteIp) {
        // Rejects input before any network call: a missing token, a token longer than 4096
        // characters, or an unset secret can never pass.
        if (token == null || token.isEmpty() || token.length() > 4096 || secretKey == null || secretKey.isEmpty()) {
            return false;
        }

        String verifyUrl;
        // Only "RECAPTCHA", in any case, selects the Google endpoint. Any other provider value,
        // including null, falls through to Turnstile.
        if ("RECAPTCHA".equalsIgnoreCase(provider)) {
            verifyUrl = "https://www.google.com/recaptcha/api/siteverify";
        } else {
            verifyUrl = "https://challenges.cloudflare.com/turnstile/v0/siteverify";
        }

        // Each value is URL-encoded, so a '&' or '=' inside the token cannot split the form body
        // into extra fields.
        StringBuilder params = new StringBuilder();
        params.append("secret=").append(URLEncoder.encode(secretKey, StandardCharsets.UTF_8));
        params.append("&response=").append(URLEncoder.encode(token, StandardCharsets.UTF_8));
        if (remoteIp != null && !remoteIp.isEmpty()) {
            params.append("&remoteip=").append(URLEncoder.encode(remoteIp, StandardCharsets.UTF_8));
        }

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(verifyUrl))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(params.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 reply counts as failure and its body is not parsed.
            if (response.statusCode() != 200) {
                return false;
            }

            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A reply with no "success" field counts as failure.
            return json.has("success") && json.get("success").getAsBoolean();

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            // Covers I/O failures and parse errors, such as a body that is not a JSON object.
            return false;
        }
    }
}
