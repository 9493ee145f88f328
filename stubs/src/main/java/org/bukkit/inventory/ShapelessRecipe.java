package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: a crafting recipe of unordered ingredients.
 */
public class ShapelessRecipe implements Recipe {

    private final NamespacedKey key;
    private final ItemStack result;
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        ingredients.add(ingredient);
        return this;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public List<Material> getIngredientList() {
        return List.copyOf(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
