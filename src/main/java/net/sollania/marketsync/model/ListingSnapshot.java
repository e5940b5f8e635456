package net.sollania.marketsync.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Vue légère d'une annonce du marché.
 */
public record ListingSnapshot(
        UUID syntheticId,
        UUID sellerUuid,
        String sellerName,
        String itemId,
        String itemName,
        int itemCount,
        int price,
        String currency
) {

    /**
     * Construit un identifiant stable (UUID basé sur un nom) à partir des
     * champs de l'annonce.
     */
    public static UUID computeSyntheticId(UUID sellerUuid, String itemId, String itemName,
                                          int itemCount, int price, String currency) {
        // Equal field values always give the same name-based UUID, so two listings identical in
        // all six fields share one id. A null sellerUuid throws; a null string joins as "null".
        String key = String.join("|", sellerUuid.toString(), itemId, itemName,
                String.valueOf(itemCount), String.valueOf(price), currency);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
