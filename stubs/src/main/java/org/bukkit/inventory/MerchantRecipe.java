// Stand-in for the Bukkit API (org.bukkit.inventory.MerchantRecipe): a villager trade value.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    /**
     * Final here with no setters; Bukkit lets uses, max uses and price values change.
     */
    private final int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    private final float priceMultiplier;
    private final int demand;
    private final int specialPrice;
    private final boolean ignoreDiscounts;

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
            float priceMultiplier, int demand, int specialPrice, boolean ignoreDiscounts) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPrice = specialPrice;
        this.ignoreDiscounts = ignoreDiscounts;
    }

    public ItemStack getResult() {
        return result;
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : ingredients) {
            copy.add(i == null ? null : i.clone());
        }
        return copy;
    }

    /**
     * No limit on the count here; Bukkit adds each through addIngredient, which rejects more than
     * two ingredients.
     */
    public void setIngredients(List<ItemStack> list) {
        ingredients.clear();
        for (ItemStack i : list) {
            ingredients.add(i == null ? null : i.clone());
        }
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getDemand() {
        return demand;
    }

    public int getSpecialPrice() {
        return specialPrice;
    }

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }
}
