/*
 * Fills chests and barrels with random weighted loot the first time they are opened, but only if
 * the plugin has a structure type for their location, they are not yet looted and they are empty.
 * The open event asks the plugin for the structure type and the looted flag. fillChest then builds
 * a map of items to weights, either from the structure's configured custom table or from built-in
 * tables per type, and draws 3 to 5 items into random empty slots. Once filled, the location is
 * marked looted through the plugin, and that flag is the one the event checks before filling.
 */
package com.yourname.ruinedstructures999;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class LootHandler implements Listener {

    private final RuinedStructures999 plugin;
    /**
     * Shared by slot choice, amount rolls and weighted draws. Amounts are rolled once when a pool
     * is built, so if the same entry is drawn twice in one fill, both stacks get the same count.
     */
    private final Random random = new Random();

    public LootHandler(RuinedStructures999 plugin) {
        this.plugin = plugin;
    }

    /**
     * The holder, structure, looted and emptiness checks each return early. Filling and marking
     * happen only when all four pass, in that order.
     */
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only handle Chests and Barrels
        if (!(event.getInventory().getHolder() instanceof Chest) && !(event.getInventory().getHolder() instanceof Barrel)) return;

        // Get the block from the inventory's location
        Block block = event.getInventory().getLocation().getBlock();
        Location loc = block.getLocation();

        // Get which structure this container belongs to
        String structureType = plugin.getStructureTypeForChest(loc);
        // A null result means the plugin has no structure type for this block location, so the
        // inventory is left as it is.
        if (structureType == null) return; // Not a container we have tracked

        // Check if the container has already been looted
        if (plugin.isChestLooted(loc)) return;

        // Leave containers that already hold items untouched.
        if (!event.getInventory().isEmpty()) return;

        // If we reach here, the container is one of ours, it's not looted, and it is empty.
        // Fill it with our loot.
        fillChest(event.getInventory(), structureType);

        // Mark the container as looted so it can't be filled again.
        plugin.markChestAsLooted(loc);

        // Send a debug message if enabled
        plugin.debugInfo("Filled container for structure '" + structureType + "' at " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
    }

    /**
     * Makes 3 to 5 placement passes. Each pass looks for an empty slot and draws one item from a
     * pool built once for the whole fill. A pass places nothing if no empty slot is found or the
     * draw returns null.
     */
    private void fillChest(Inventory inventory, String structureType) {
        // Clear the inventory to start fresh
        inventory.clear();

        // Get the loot pool for this structure type
        Map<ItemStack, Integer> lootPool = getLootPool(structureType);

        // Place a random number of items (3 to 5)
        int itemsToPlace = 3 + random.nextInt(3);
        for (int i = 0; i < itemsToPlace; i++) {
            // Find a random empty slot
            int slot = random.nextInt(inventory.getSize());
            int attempts = 0;
            // Rerolls the slot while it is occupied, up to 100 times. After that the loop gives
            // up, and the slot may still hold an item.
            while (inventory.getItem(slot) != null && attempts < 100) { // attempts < 100 to prevent infinite loop
                slot = random.nextInt(inventory.getSize());
                attempts++;
            }
            // Needed because the reroll loop can end on its attempt limit with the slot still
            // filled. Existing items are never overwritten.
            if (inventory.getItem(slot) == null) {
                // Get a random item from our weighted pool
                ItemStack item = getRandomItemFromPool(lootPool);
                // A null item means the pool was empty or its weights summed to zero or less.
                if (item != null) {
                    inventory.setItem(slot, item);
                }
            }
        }
    }

    /**
     * Returns an empty map for an unknown structure, which makes every draw null. A non-empty
     * custom table replaces the built-in tables entirely. The defaults are used only when the
     * custom list is empty.
     */
    private Map<ItemStack, Integer> getLootPool(String structureType) {
        Map<ItemStack, Integer> pool = new HashMap<>();
        
        RuinedStructures999.Structure structure = plugin.getStructure(structureType);
        if (structure == null) {
            plugin.debugWarning("Attempted to get loot for unknown structure type: " + structureType);
            return pool; // Return an empty pool
        }

        List<Map<String, Object>> customLootTable = structure.getCustomLootTable();

        // If a custom loot table is defined, use it.
        if (!customLootTable.isEmpty()) {
            for (Map<String, Object> itemEntry : customLootTable) {
                try {
                    // Upper-casing with Locale.ROOT turns a configured name like "iron_ingot" into
                    // IRON_INGOT whatever the server locale. An unknown name throws
                    // IllegalArgumentException, and the catch below skips only that entry.
                    Material material = Material.valueOf(((String) itemEntry.get("item")).toUpperCase(Locale.ROOT));
                    // The amount and chance values are cast straight to int, so the config must
                    // hold them as integers. max-amount defaults to min-amount, which gives a
                    // fixed count when only one is set.
                    int minAmount = (int) itemEntry.getOrDefault("min-amount", 1);
                    int maxAmount = (int) itemEntry.getOrDefault("max-amount", minAmount);
                    int chance = (int) itemEntry.getOrDefault("chance", 1);

                    // Example: min 2 and max 5 give nextInt(4), a value from 0 to 3, so the amount
                    // is 2 to 5. If max is below min, the bound is not positive and nextInt throws
                    // IllegalArgumentException, which drops the entry with a warning.
                    ItemStack item = new ItemStack(material, minAmount + random.nextInt(maxAmount - minAmount + 1));

                    if (itemEntry.containsKey("enchantments")) {
                        List<Map<String, Object>> enchantments = (List<Map<String, Object>>) itemEntry.get("enchantments");
                        for (Map<String, Object> enchantmentEntry : enchantments) {
                            // An unrecognised type name returns null and is skipped without a
                            // warning, as is a missing level, which defaults to 1.
                            Enchantment enchantment = Enchantment.getByName(((String) enchantmentEntry.get("type")).toUpperCase(Locale.ROOT));
                            int level = (Integer) enchantmentEntry.getOrDefault("level", 1);
                            if (enchantment != null) {
                                // Books keep enchantments as stored enchantments in
                                // EnchantmentStorageMeta, and true lets the level go past the
                                // normal maximum. Other items use addEnchantment, which throws
                                // IllegalArgumentException for an enchantment that does not fit
                                // the item or a level out of range, and the catch then drops the
                                // whole entry.
                                if (material == Material.ENCHANTED_BOOK) {
                                    // Store each enchantment on the same book, which keeps its amount
                                    EnchantmentStorageMeta meta = (EnchantmentStorageMeta) item.getItemMeta();
                                    meta.addStoredEnchant(enchantment, level, true);
                                    item.setItemMeta(meta);
                                } else {
                                    item.addEnchantment(enchantment, level);
                                }
                            }
                        }
                    }

                    // The chance is a relative weight, not a percentage. Because ItemStack
                    // equality includes material, amount and meta, two entries that roll identical
                    // stacks collapse into one map key, and the later weight wins.
                    pool.put(item, chance);
                } catch (IllegalArgumentException e) {
                    plugin.debugWarning("Invalid material or enchantment in loot table for " + structureType + ": " + e.getMessage());
                }
            }
            return pool;
        }

        // Fallback to default hardcoded loot if no custom table is found
        return getDefaultLootPool(structureType);
    }

    /**
     * Built-in tables chosen by exact, case-sensitive type string. An unmatched type returns an
     * empty pool, so nothing is placed. An amount a + nextInt(b) ranges from a to a+b-1. Weights
     * are relative within a table: the piglin_village weights sum to 89, so gold ingots come up
     * with probability 20/89 on each draw.
     */
    private Map<ItemStack, Integer> getDefaultLootPool(String structureType) {
        Map<ItemStack, Integer> pool = new HashMap<>();

        // --- Define loot tables for each structure type with chances ---

        if ("piglin_village".equals(structureType)) {
            pool.put(new ItemStack(Material.GOLD_INGOT, 2 + random.nextInt(4)), 20); // Common: 2-5
            pool.put(new ItemStack(Material.GILDED_BLACKSTONE, 2 + random.nextInt(3)), 15); // Common: 2-4
            pool.put(new ItemStack(Material.PORKCHOP, 2 + random.nextInt(3)), 10); // Uncommon: 2-4
            pool.put(new ItemStack(Material.LEATHER, 2 + random.nextInt(3)), 10); // Uncommon: 2-4
            pool.put(new ItemStack(Material.NETHER_WART, 1 + random.nextInt(3)), 5); // Rare: 1-3
            pool.put(new ItemStack(Material.GOLDEN_SWORD), 5); // Rare: 1
            pool.put(new ItemStack(Material.CROSSBOW), 5); // Rare: 1
            pool.put(new ItemStack(Material.GOLD_NUGGET, 3 + random.nextInt(6)), 10); // Common: 3-8
            pool.put(new ItemStack(Material.SOUL_SAND, 1 + random.nextInt(4)), 5);
            // Both books go through createEnchantedBook, which stores the enchantment on the book,
            // not applied to it.
            pool.put(createEnchantedBook(Enchantment.SOUL_SPEED, 1), 2); // Special: Enchanted Book
            pool.put(createEnchantedBook(Enchantment.QUICK_CHARGE, 1), 2); // Special: Enchanted Book
        } else if ("collapsed_watchtower".equals(structureType)) {
            pool.put(new ItemStack(Material.ARROW, 7 + random.nextInt(13)), 20); // Common: 7-19
            pool.put(new ItemStack(Material.BOW), 10); // Uncommon: 1
            pool.put(new ItemStack(Material.IRON_INGOT, 2 + random.nextInt(3)), 15); // Common: 2-4
            pool.put(new ItemStack(Material.COBBLESTONE, 8 + random.nextInt(13)), 10); // Uncommon: 8-20
            pool.put(new ItemStack(Material.ROTTEN_FLESH, 2 + random.nextInt(4)), 5);
            pool.put(new ItemStack(Material.SPYGLASS), 5); // Rare: 1
            pool.put(new ItemStack(Material.STONE_SWORD), 10); // Uncommon: 1
            pool.put(new ItemStack(Material.LEATHER_HELMET), 5);
            pool.put(new ItemStack(Material.LEATHER_CHESTPLATE), 5);
            pool.put(new ItemStack(Material.BONE, 2 + random.nextInt(4)), 5);
            pool.put(createEnchantedBook(Enchantment.POWER, 1), 2); // Special: Enchanted Book
            pool.put(createEnchantedBook(Enchantment.PROTECTION, 1), 2); // Special: Enchanted Book
        } else if ("ruined_house".equals(structureType)) {
            pool.put(new ItemStack(Material.BREAD, 2 + random.nextInt(3)), 20);
            pool.put(new ItemStack(Material.WOODEN_SWORD), 10); // Uncommon: 1
            pool.put(new ItemStack(Material.COAL, 2 + random.nextInt(5)), 15); // Common: 2-6
            pool.put(new ItemStack(Material.STICK, 3 + random.nextInt(6)), 10); // Uncommon: 3-8
            pool.put(new ItemStack(Material.WOODEN_AXE), 5); // Rare: 1
            pool.put(new ItemStack(Material.WOODEN_PICKAXE), 5); // Rare: 1
            pool.put(new ItemStack(Material.APPLE), 10);
            pool.put(new ItemStack(Material.BOOK), 5);
            pool.put(new ItemStack(Material.WHEAT_SEEDS, 2 + random.nextInt(4)), 5);
            pool.put(createEnchantedBook(Enchantment.EFFICIENCY, 1), 2); // Special: Enchanted Book
            pool.put(createEnchantedBook(Enchantment.UNBREAKING, 1), 2); // Special: Enchanted Book
        } else if ("sunken_shrine".equals(structureType)) {
            pool.put(new ItemStack(Material.FISHING_ROD), 15); // Uncommon: 1
            pool.put(new ItemStack(Material.COD, 2 + random.nextInt(3)), 20);
            pool.put(new ItemStack(Material.SALMON, 2 + random.nextInt(3)), 20);
            pool.put(new ItemStack(Material.NAUTILUS_SHELL), 5); // Rare: 1
            pool.put(new ItemStack(Material.HEART_OF_THE_SEA), 1); // Very Rare
            pool.put(new ItemStack(Material.PRISMARINE_SHARD, 1 + random.nextInt(4)), 10); // Uncommon
            pool.put(new ItemStack(Material.PRISMARINE_CRYSTALS, 1 + random.nextInt(3)), 10); // Uncommon
            pool.put(createEnchantedBook(Enchantment.LURE, 1), 2); // Special: Enchanted Book
            pool.put(createEnchantedBook(Enchantment.LUCK_OF_THE_SEA, 1), 2); // Special: Enchanted Book
        } else if ("bandit_camp".equals(structureType)) {
            pool.put(new ItemStack(Material.CROSSBOW), 15); // Uncommon: 1
            pool.put(new ItemStack(Material.ARROW, 10 + random.nextInt(10)), 20); // Common: 10-19
            pool.put(new ItemStack(Material.EMERALD, 1 + random.nextInt(2)), 10);
            pool.put(new ItemStack(Material.BREAD, 2 + random.nextInt(3)), 15);
            pool.put(new ItemStack(Material.COOKED_BEEF, 1 + random.nextInt(2)), 10);
            pool.put(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(3)), 5);
            pool.put(new ItemStack(Material.GOLD_NUGGET, 2 + random.nextInt(5)), 5);
        } else if ("pillager_castle".equals(structureType)) {
            pool.put(new ItemStack(Material.IRON_HELMET), 5); // Rare: 1
            pool.put(new ItemStack(Material.IRON_CHESTPLATE), 5); // Rare
            pool.put(new ItemStack(Material.IRON_LEGGINGS), 5); // Rare
            pool.put(new ItemStack(Material.IRON_BOOTS), 5); // Rare
            pool.put(new ItemStack(Material.IRON_SWORD), 10); // Uncommon
            pool.put(new ItemStack(Material.IRON_AXE), 10); // Uncommon
            pool.put(new ItemStack(Material.CROSSBOW), 15); // Uncommon
            // A level 2 book, unlike the level 1 Quick Charge book in the piglin table.
            pool.put(createEnchantedBook(Enchantment.QUICK_CHARGE, 2), 2); // Special: Enchanted Book
            pool.put(createEnchantedBook(Enchantment.MULTISHOT, 1), 1); // Special: Very Rare
            pool.put(new ItemStack(Material.EMERALD, 3 + random.nextInt(5)), 20);
            pool.put(new ItemStack(Material.BREAD, 5 + random.nextInt(6)), 20);
            pool.put(new ItemStack(Material.TOTEM_OF_UNDYING), 1); // Very Rare
        } else if ("abandoned_quarry".equals(structureType)) {
            pool.put(new ItemStack(Material.COAL, 5 + random.nextInt(10)), 25);
            pool.put(new ItemStack(Material.RAW_IRON, 3 + random.nextInt(5)), 20);
            pool.put(new ItemStack(Material.RAW_COPPER, 3 + random.nextInt(5)), 15);
            pool.put(new ItemStack(Material.COBBLESTONE, 10 + random.nextInt(20)), 10);
            pool.put(new ItemStack(Material.BREAD, 2 + random.nextInt(3)), 15);
            pool.put(new ItemStack(Material.STONE_PICKAXE), 10);
            ItemStack enchantedPick = new ItemStack(Material.IRON_PICKAXE);
            // addEnchantment checks that Efficiency fits a pickaxe and that level 2 is in range
            // before it is stored in the pool.
            enchantedPick.addEnchantment(Enchantment.EFFICIENCY, 2);
            pool.put(enchantedPick, 2); // Rare: Enchanted Tool
        } else if ("haunted_graveyard".equals(structureType)) {
            pool.put(new ItemStack(Material.BONE, 3 + random.nextInt(6)), 25);
            pool.put(new ItemStack(Material.ROTTEN_FLESH, 2 + random.nextInt(5)), 20);
            pool.put(new ItemStack(Material.POISONOUS_POTATO), 10);
            pool.put(new ItemStack(Material.SKELETON_SKULL), 1); // Very Rare
            pool.put(createEnchantedBook(Enchantment.BINDING_CURSE, 1), 5); // Uncommon curse
            pool.put(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(2)), 10);
        } else if ("sunken_graveyard".equals(structureType)) {
            pool.put(new ItemStack(Material.PRISMARINE_SHARD, 2 + random.nextInt(4)), 20);
            pool.put(new ItemStack(Material.NAUTILUS_SHELL), 10); // Uncommon
            pool.put(new ItemStack(Material.GOLD_NUGGET, 4 + random.nextInt(7)), 15);
            pool.put(new ItemStack(Material.HEART_OF_THE_SEA), 1); // Very Rare
            ItemStack enchantedRod = new ItemStack(Material.FISHING_ROD);
            // The rod is enchanted once here, and every draw of it is cloned from this single
            // stack.
            enchantedRod.addEnchantment(Enchantment.LUCK_OF_THE_SEA, 2);
            pool.put(enchantedRod, 5); // Rare: Enchanted Tool
        } else if ("collapsed_mineshaft".equals(structureType)) {
            // Weights here sum to 94, so coal comes up about 45/94 of the time, roughly half of
            // all draws.
            pool.put(new ItemStack(Material.COAL, 2 + random.nextInt(8)), 45);
            pool.put(new ItemStack(Material.RAW_IRON, 2 + random.nextInt(5)), 18);
            pool.put(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(3)), 10);
            pool.put(new ItemStack(Material.GOLD_INGOT, 1 + random.nextInt(2)), 8);
            pool.put(new ItemStack(Material.BREAD, 1 + random.nextInt(4)), 10);
            pool.put(createEnchantedBook(Enchantment.SHARPNESS, 1), 3); // Uncommon: Enchanted Book
        } else if ("desert_temple_ruins".equals(structureType)) {
            pool.put(new ItemStack(Material.EMERALD, 1 + random.nextInt(3)), 20);
            pool.put(new ItemStack(Material.GOLD_INGOT, 2 + random.nextInt(4)), 25);
            pool.put(new ItemStack(Material.DIAMOND), 5); // Rare
            pool.put(new ItemStack(Material.BONE, 3 + random.nextInt(5)), 25);
            pool.put(new ItemStack(Material.ROTTEN_FLESH, 3 + random.nextInt(5)), 25);
            pool.put(new ItemStack(Material.SADDLE), 10); // Uncommon
            // Mending goes through createEnchantedBook like the other special books, with a weight
            // of 5 in a table that sums to 135.
            pool.put(createEnchantedBook(Enchantment.MENDING, 1), 5); // Uncommon: Treasure Enchant
        }

        return pool;
    }

    /**
     * Selects a random item from the weighted pool.
     */
    private ItemStack getRandomItemFromPool(Map<ItemStack, Integer> pool) {
        // Sums all weights, picks r in [0, total), then walks the entries adding weights until the
        // running sum passes r. Example: weights 20, 10 and 5 give a total of 35, and r = 25
        // passes 20 but not 30, so the second entry wins. HashMap order is arbitrary, but each
        // entry's chance is still its weight divided by the total.
        int totalWeight = 0;
        for (int weight : pool.values()) {
            totalWeight += weight;
        }

        // An empty pool sums to 0 and returns null here, because nextInt(0) would throw.
        if (totalWeight <= 0) return null;

        int randomValue = random.nextInt(totalWeight);
        int currentWeight = 0;

        for (Map.Entry<ItemStack, Integer> entry : pool.entrySet()) {
            currentWeight += entry.getValue();
            if (randomValue < currentWeight) {
                // Cloning gives each placed slot its own stack object, so repeated draws of one
                // entry never share an instance.
                return entry.getKey().clone(); // Return a clone to prevent modifying the original
            }
        }
        return null;
    }

    /**
     * Utility to create an enchanted book item.
     */
    private ItemStack createEnchantedBook(Enchantment enchantment, int level) {
        // Puts one enchantment on a new book as a stored enchantment. The true flag ignores level
        // limits, so levels above the vanilla maximum are kept. The book has a count of 1.
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        meta.addStoredEnchant(enchantment, level, true);
        book.setItemMeta(meta);
        return book;
    }
}
