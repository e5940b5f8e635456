/*
 * Reads the market JSON file into a Snapshot of listings and sales, decoding each entry's item
 * string into an item through the registry-aware ops built once per call. A missing file yields
 * Snapshot.EMPTY, and a missing "listings" or "saleHistory" key yields an empty list. A missing
 * field, malformed UUID or undecodable item throws out of parse, so one bad entry drops the whole
 * snapshot. Listings are parsed before sales because each sale's seller name is looked up among
 * the parsed listings.
 */
package net.sollania.marketsync.watch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.sollania.marketsync.model.ListingSnapshot;
import net.sollania.marketsync.model.SaleSnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_5455;
import net.minecraft.class_6903;
import net.minecraft.class_7923;

/**
 * Reads the market data file and maps its "listings" and "saleHistory" entries
 * into our own flat model. Items are stored as NBT strings and decoded with the item codec.
 */
public final class MarketDataParser {

    public record Snapshot(List<ListingSnapshot> listings, List<SaleSnapshot> sales) {
        /**
         * Shared result for a missing file; List.of gives immutable lists, so callers must not add
         * to it.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of());
    }

    public static Snapshot parse(Path dataFile, class_5455 registryManager) throws Exception {
        if (!Files.exists(dataFile)) return Snapshot.EMPTY;

        // getAsJsonObject throws if the top-level value is not a JSON object.
        JsonObject root = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        // Built once and reused for every item decode in this call.
        class_6903<class_2520> nbtOps = registryManager.method_57093(class_2509.field_11560);

        List<ListingSnapshot> listings = new ArrayList<>();
        // An absent key gives null here, so the loop is skipped rather than failing.
        JsonArray listingsArray = root.getAsJsonArray("listings");
        if (listingsArray != null) {
            for (var elem : listingsArray) {
                JsonObject obj = elem.getAsJsonObject();
                // A missing field makes get return null and throws here, as does a malformed UUID;
                // no entry is skipped on its own.
                UUID sellerUuid = UUID.fromString(obj.get("sellerUuid").getAsString());
                String sellerName = obj.get("sellerName").getAsString();
                int price = obj.get("price").getAsInt();
                String currency = obj.get("currency").getAsString();
                class_1799 item = decodeItem(obj.get("item").getAsString(), nbtOps);
                // Item id, name and count come from the decoded item, not from separate JSON
                // fields.
                String itemId = class_7923.field_41178.method_10221(item.method_7909()).toString();
                String itemName = item.method_7964().getString();
                int itemCount = item.method_7947();

                // No id is read from the JSON; the id is derived from these six values, so two
                // listings that match on all of them share an id.
                UUID syntheticId = ListingSnapshot.computeSyntheticId(sellerUuid, itemId, itemName, itemCount, price, currency);
                listings.add(new ListingSnapshot(syntheticId, sellerUuid, sellerName, itemId, itemName, itemCount, price, currency));
            }
        }

        List<SaleSnapshot> sales = new ArrayList<>();
        // Sale history is an object keyed by seller UUID string, each value an array of that
        // seller's sales.
        JsonObject saleHistoryObj = root.getAsJsonObject("saleHistory");
        if (saleHistoryObj != null) {
            for (var entry : saleHistoryObj.entrySet()) {
                UUID sellerUuid = UUID.fromString(entry.getKey());
                for (var elem : entry.getValue().getAsJsonArray()) {
                    JsonObject obj = elem.getAsJsonObject();
                    UUID buyerUuid = UUID.fromString(obj.get("buyerUuid").getAsString());
                    String buyerName = obj.get("buyerName").getAsString();
                    int price = obj.get("price").getAsInt();
                    String currency = obj.get("currency").getAsString();
                    long timestamp = obj.get("timestamp").getAsLong();
                    class_1799 item = decodeItem(obj.get("item").getAsString(), nbtOps);
                    String itemId = class_7923.field_41178.method_10221(item.method_7909()).toString();
                    String itemName = item.method_7964().getString();
                    int itemCount = item.method_7947();

                    // Sale entries carry no seller name, so it is taken from a current listing by
                    // the same seller, or falls back to the UUID string when that seller has no
                    // listing left.
                    String sellerName = findSellerName(listings, sellerUuid).orElse(sellerUuid.toString());
                    sales.add(new SaleSnapshot(sellerUuid, sellerName, buyerUuid, buyerName, itemId, itemName, itemCount, price, currency, timestamp));
                }
            }
        }

        return new Snapshot(listings, sales);
    }

    private static Optional<String> findSellerName(List<ListingSnapshot> listings, UUID sellerUuid) {
        // Linear scan; the first listing by that seller supplies the name.
        return listings.stream().filter(l -> l.sellerUuid().equals(sellerUuid)).map(ListingSnapshot::sellerName).findFirst();
    }

    private static class_1799 decodeItem(String nbtProviderString, class_6903<class_2520> nbtOps) throws CommandSyntaxException {
        class_2487 nbt = class_2512.method_32260(nbtProviderString);
        // getOrThrow turns a codec failure into an exception that propagates out of parse.
        return class_1799.field_24671.parse(nbtOps, nbt).getOrThrow();
    }

    private MarketDataParser() {}
}
