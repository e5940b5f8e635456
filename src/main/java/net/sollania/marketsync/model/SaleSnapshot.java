package net.sollania.marketsync.model;

import java.util.UUID;

/**
 * Une vente, prête à être poussée vers Supabase.
 */
public record SaleSnapshot(
        UUID sellerUuid,
        String sellerName,
        UUID buyerUuid,
        String buyerName,
        String itemId,
        String itemName,
        int itemCount,
        int price,
        String currency,
        long timestamp
) {}
