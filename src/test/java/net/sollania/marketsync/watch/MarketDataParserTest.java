/*
 * Feeds MarketDataParser.parse hand-written data.json files and checks the listing and sale
 * snapshots it builds. The item id, display name and count come from each entry's SNBT item
 * string, and a sale's seller name comes from the saleHistory key it is filed under. A missing
 * file gives the shared EMPTY snapshot, while a single bad entry makes the whole parse throw.
 */
package net.sollania.marketsync.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_5455;
import net.minecraft.server.MinecraftServer;
import net.sollania.marketsync.model.ListingSnapshot;
import net.sollania.marketsync.model.SaleSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketDataParserTest {

    private static final String ALICE = "11111111-1111-1111-1111-111111111111";
    private static final String CAROL = "33333333-3333-3333-3333-333333333333";
    private static final String BUYER = "22222222-2222-2222-2222-222222222222";

    private final class_5455 registries = new MinecraftServer().method_30611();

    @TempDir
    Path dir;

    private MarketDataParser.Snapshot parse(String json) throws Exception {
        Path file = dir.resolve("data.json");
        Files.writeString(file, json);
        return MarketDataParser.parse(file, registries);
    }

    /**
     * %1$s is Alice, seller of both listings and of the first sale list; %2$s is Carol, who
     * appears only in saleHistory; %3$s is the second listing's item SNBT and %4$s the buyer of
     * both sales. The sale items show other SNBT forms: single quotes, a byte count 64b, and an id
     * with neither namespace nor count.
     */
    private static String data(String listingItem, String saleBuyer) {
        return """
                {"listings": [
                  {"sellerUuid": "%1$s", "sellerName": "Alice", "price": 40, "currency": "coins",
                   "item": "{id:\\"minecraft:diamond\\",count:3}"},
                  {"sellerUuid": "%1$s", "sellerName": "Alice", "price": 5, "currency": "gems",
                   "item": "%3$s"}],
                 "saleHistory": {
                  "%1$s": [{"buyerUuid": "%4$s", "buyerName": "Bob", "price": 12, "currency": "coins",
                            "timestamp": 1700000000000, "item": "{id:'minecraft:oak_log',count:64b}"}],
                  "%2$s": [{"buyerUuid": "%4$s", "buyerName": "Bob", "price": 7, "currency": "coins",
                            "timestamp": 1700000005000, "item": "{id:'iron_sword'}"}]}}
                """.formatted(ALICE, CAROL, listingItem, saleBuyer);
    }

    @Test
    void readsListingsAndSalesFromTheirSnbtItems() throws Exception {
        // The spaces around keys, the quoted key and the mixed list in components all have to
        // parse; the Java escapes leave \" inside the JSON string, which reads as a plain double
        // quote in the SNBT.
        MarketDataParser.Snapshot snapshot = parse(data(
                "{ id : 'minecraft:golden_apple', count: 2, components: {\\\"minecraft:lore\\\": ['a', 1.5d, true]} }", BUYER));

        List<ListingSnapshot> listings = snapshot.listings();
        assertEquals(2, listings.size());
        assertEquals(List.of("minecraft:diamond", "Diamond", 3),
                List.of(listings.get(0).itemId(), listings.get(0).itemName(), listings.get(0).itemCount()));
        assertEquals(List.of("minecraft:golden_apple", "Golden Apple", 2),
                List.of(listings.get(1).itemId(), listings.get(1).itemName(), listings.get(1).itemCount()));

        List<SaleSnapshot> sales = snapshot.sales();
        assertEquals(2, sales.size());
        // 64b is a byte count read as 64.
        assertEquals(List.of("minecraft:oak_log", "Oak Log", 64), List.of(sales.get(0).itemId(), sales.get(0).itemName(), sales.get(0).itemCount()));
        // No namespace and no count give minecraft:iron_sword and a count of 1, the item codec's
        // defaults.
        assertEquals(List.of("minecraft:iron_sword", "Iron Sword", 1), List.of(sales.get(1).itemId(), sales.get(1).itemName(), sales.get(1).itemCount()));
        // Alice has a listing, so her name is known; Carol has none and is shown by her UUID.
        assertEquals("Alice", sales.get(0).sellerName());
        assertEquals(CAROL, sales.get(1).sellerName());
    }

    @Test
    void missingFileGivesEmpty() throws Exception {
        // assertSame requires the shared EMPTY instance, not just an equal empty snapshot.
        assertSame(MarketDataParser.Snapshot.EMPTY, MarketDataParser.parse(dir.resolve("absent.json"), registries));
    }

    @Test
    void oneBadEntryFailsTheWholeParse() {
        // Each case spoils one part while the rest stays valid, and the whole parse throws: a
        // buyer that is not a UUID, SNBT with no closing brace, and an item with no id, which the
        // item codec rejects.
        assertThrows(IllegalArgumentException.class, () -> parse(data("{id:'minecraft:stone'}", "not-a-uuid")));
        assertThrows(CommandSyntaxException.class, () -> parse(data("{id:'minecraft:stone'", BUYER)));
        assertThrows(IllegalStateException.class, () -> parse(data("{count:2}", BUYER)));
    }
}
