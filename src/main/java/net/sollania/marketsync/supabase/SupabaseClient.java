/*
 * Pushes listing and sale records to Supabase's PostgREST endpoint as JSON, one HTTP request per
 * call through one shared HttpClient. Each public method returns at once when sync is disabled.
 * Otherwise it builds a JSON body from its arguments, adds the common URL, auth and Prefer headers
 * via baseRequest, and hands the request to send. send fires the request asynchronously and only
 * logs the outcome, so callers get no result or error back and requests may complete in any order.
 */
package net.sollania.marketsync.supabase;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import net.sollania.marketsync.SollaniaTrackerMarket;
import net.sollania.marketsync.config.SyncConfig;
import net.sollania.marketsync.model.ListingSnapshot;
import net.sollania.marketsync.model.SaleSnapshot;

/**
 * Client HTTP minimal vers l'API REST PostgREST de Supabase,
 * authentifié avec la clé service role.
 */
public final class SupabaseClient {

    /**
     * Created eagerly when the class loads; every caller shares this one instance and its
     * HttpClient.
     */
    private static final SupabaseClient INSTANCE = new SupabaseClient();

    /**
     * The 5-second limit covers only connection setup. The 10-second timeout set in baseRequest
     * bounds each whole request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private SupabaseClient() {}

    public static SupabaseClient getInstance() { return INSTANCE; }

    /** Insert ou mise à jour idempotente d'une annonce (clé : listing_uid). */
    public void upsertListing(ListingSnapshot listing) {
        // The check runs on every call, so calls made while sync is disabled send nothing.
        if (!SyncConfig.isEnabled()) return;

        JsonObject body = new JsonObject();
        // The row key is the snapshot's syntheticId. When it comes from computeSyntheticId,
        // identical seller, item, count, price and currency map to the same row.
        body.addProperty("listing_uid", listing.syntheticId().toString());
        body.addProperty("seller_uuid", listing.sellerUuid().toString());
        body.addProperty("seller_name", listing.sellerName());
        body.addProperty("item_id", listing.itemId());
        body.addProperty("item_name", listing.itemName());
        body.addProperty("item_count", listing.itemCount());
        body.addProperty("price", listing.price());
        body.addProperty("currency", listing.currency());
        // Every upsert writes status active, so upserting a listing whose row was closed sets it
        // back to active.
        body.addProperty("status", "active");

        // on_conflict=listing_uid together with resolution=merge-duplicates makes PostgREST update
        // the existing row with that key instead of rejecting the insert. return=minimum asks for
        // no response body.
        HttpRequest request = baseRequest(SyncConfig.getListingsTable() + "?on_conflict=listing_uid",
                "return=minimum,resolution=merge-duplicates")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        send(request, "upsertListing");
    }

    /** Marque une annonce comme close avec le statut donné. */
    public void closeListing(UUID listingUid, String status) {
        if (!SyncConfig.isEnabled()) return;

        JsonObject patch = new JsonObject();
        patch.addProperty("status", status);
        // closed_at is the time this request is built on the server, in ISO-8601 UTC.
        patch.addProperty("closed_at", Instant.now().toString());

        // The eq. filter targets only the row whose listing_uid matches the given UUID.
        HttpRequest request = baseRequest(SyncConfig.getListingsTable() + "?listing_uid=eq." + listingUid,
                "return=minimum")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(patch.toString()))
                .build();

        send(request, "closeListing(" + status + ")");
    }

    /** Enregistre une vente dans la table des transactions. */
    public void insertTransaction(SaleSnapshot sale) {
        if (!SyncConfig.isEnabled()) return;

        JsonObject tx = new JsonObject();
        tx.addProperty("seller_uuid", sale.sellerUuid().toString());
        tx.addProperty("seller_name", sale.sellerName());
        tx.addProperty("buyer_uuid", sale.buyerUuid().toString());
        tx.addProperty("buyer_name", sale.buyerName());
        tx.addProperty("item_id", sale.itemId());
        tx.addProperty("item_name", sale.itemName());
        tx.addProperty("item_count", sale.itemCount());
        tx.addProperty("price", sale.price());
        tx.addProperty("currency", sale.currency());
        // timestamp is read as epoch milliseconds, so 0 becomes 1970-01-01T00:00:00Z.
        tx.addProperty("sold_at", Instant.ofEpochMilli(sale.timestamp()).toString());

        // No conflict handling is requested, so sending the same sale twice inserts it again
        // unless the table itself rejects it.
        HttpRequest request = baseRequest(SyncConfig.getTransactionsTable(), "return=minimum")
                .POST(HttpRequest.BodyPublishers.ofString(tx.toString()))
                .build();

        send(request, "insertTransaction");
    }

    private HttpRequest.Builder baseRequest(String pathAndQuery, String preferHeader) {
        return HttpRequest.newBuilder()
                .uri(URI.create(stripTrailingSlash(SyncConfig.getSupabaseUrl()) + "/rest/v1/" + pathAndQuery))
                .timeout(Duration.ofSeconds(10))
                .header("apikey", SyncConfig.getSupabaseServiceRoleKey())
                .header("Authorization", "Bearer " + SyncConfig.getSupabaseServiceRoleKey())
                .header("Content-Type", "application/json")
                .header("Prefer", preferHeader);
    }

    private void send(HttpRequest request, String label) {
        // sendAsync returns immediately. The callback runs on an HttpClient thread, so logging
        // happens off the caller's thread and nothing is retried.
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                SollaniaTrackerMarket.LOGGER.warn("[MarketSync] Supabase {} a \u00e9chou\u00e9 (r\u00e9seau) : {}", label, error.toString());
            } else if (response.statusCode() >= 300) {
                SollaniaTrackerMarket.LOGGER.warn("[MarketSync] Supabase {} a r\u00e9pondu {} : {}",
                        label, response.statusCode(), response.body());
            } else if (SyncConfig.isLogSuccessfulSync()) {
                SollaniaTrackerMarket.LOGGER.info("[MarketSync] Supabase {} OK ({})", label, response.statusCode());
            }
        });
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
