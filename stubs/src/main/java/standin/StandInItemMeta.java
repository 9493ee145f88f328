package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;

/**
 * Stand-in server part, not the real server: item meta. This class holds the data of every meta kind; the nested
 * subclasses only add the kind's interface, so {@code instanceof SkullMeta} etc. hold only for the right items.
 * {@link #serialize()} gives a map that the "map" constructor reads back (components as JSON).
 */
public class StandInItemMeta implements ItemMeta {

    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private Component customName;
    private Component itemName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private StandInDataContainer data = new StandInDataContainer();
    private PlayerProfile profile;
    private PotionType potionType;
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

    public StandInItemMeta() {
    }

    @SuppressWarnings("unchecked")
    protected StandInItemMeta(Map<String, Object> map) {
        customName = component(map.get("custom-name"));
        itemName = component(map.get("item-name"));
        if (map.get("lore") instanceof List<?> lines) lore = lines.stream().map(StandInItemMeta::component).toList();
        readEnchants(map.get("enchants"), enchants);
        readEnchants(map.get("stored-enchants"), storedEnchants);
        if (map.get("pdc") instanceof Map<?, ?> values) data.load(values);
        if (map.get("profile") instanceof Map<?, ?> p) {
            profile = new StandInProfile(p.get("id") == null ? null : UUID.fromString(p.get("id").toString()),
                    (String) p.get("name"));
            for (Map<String, String> prop : (List<Map<String, String>>) p.get("properties"))
                profile.setProperty(new ProfileProperty(prop.get("name"), prop.get("value"), prop.get("signature")));
        }
        if (map.get("potion") != null) potionType = PotionType.valueOf(map.get("potion").toString());
        if (map.get("power") instanceof Integer p) power = p;
        if (map.get("effects") instanceof List<?> list) {
            for (Object o : list) {
                Map<String, Object> e = (Map<String, Object>) o;
                effects.add(FireworkEffect.builder().with(FireworkEffect.Type.valueOf((String) e.get("type")))
                        .flicker((Boolean) e.get("flicker")).trail((Boolean) e.get("trail"))
                        .withColor(colors(e.get("colors"))).withFade(colors(e.get("fade"))).build());
            }
        }
    }

    private static Component component(Object json) {
        return json == null ? null : JSON.deserialize(json.toString());
    }

    private static void readEnchants(Object map, Map<Enchantment, Integer> into) {
        if (map instanceof Map<?, ?> values)
            values.forEach((k, v) -> into.put(Enchantment.getByKey(NamespacedKey.fromString(k.toString())), (Integer) v));
    }

    private static Color[] colors(Object list) {
        return ((List<?>) list).stream().map(rgb -> Color.fromRGB((Integer) rgb)).toArray(Color[]::new);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, getClass().getName());
        if (customName != null) map.put("custom-name", JSON.serialize(customName));
        if (itemName != null) map.put("item-name", JSON.serialize(itemName));
        if (lore != null) map.put("lore", lore.stream().map(JSON::serialize).toList());
        if (!enchants.isEmpty()) map.put("enchants", enchantMap(enchants));
        if (!storedEnchants.isEmpty()) map.put("stored-enchants", enchantMap(storedEnchants));
        if (!data.isEmpty()) map.put("pdc", data.toMap());
        if (profile != null) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", profile.getId() == null ? null : profile.getId().toString());
            p.put("name", profile.getName());
            p.put("properties", profile.getProperties().stream().map(prop -> {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("name", prop.getName());
                m.put("value", prop.getValue());
                if (prop.getSignature() != null) m.put("signature", prop.getSignature());
                return m;
            }).toList());
            map.put("profile", p);
        }
        if (potionType != null) map.put("potion", potionType.name());
        if (power != 0) map.put("power", power);
        if (!effects.isEmpty()) {
            map.put("effects", effects.stream().map(e -> Map.of("type", e.getType().name(), "flicker", e.hasFlicker(),
                    "trail", e.hasTrail(), "colors", e.getColors().stream().map(Color::asRGB).toList(),
                    "fade", e.getFadeColors().stream().map(Color::asRGB).toList())).toList());
        }
        return map;
    }

    private static Map<String, Integer> enchantMap(Map<Enchantment, Integer> enchants) {
        Map<String, Integer> map = new LinkedHashMap<>();
        enchants.forEach((e, level) -> map.put(e.getKey().asString(), level));
        return map;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : List.copyOf(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
            copy.data = data.copy();
            copy.effects = new ArrayList<>(effects);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && serialize().equals(((StandInItemMeta) o).serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        Map<String, Object> map = serialize();
        map.remove(ConfigurationSerialization.SERIALIZED_TYPE_KEY);
        if (customName != null) map.put("custom-name", PLAIN.serialize(customName));
        if (itemName != null) map.put("item-name", PLAIN.serialize(itemName));
        if (lore != null) map.put("lore", lore.stream().map(PLAIN::serialize).toList());
        return getClass().getSimpleName() + map;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean hasDisplayName() {
        return customName != null;
    }

    @Override
    public Component displayName() {
        return customName;
    }

    @Override
    public void displayName(Component name) {
        customName = name;
    }

    @Override
    public boolean hasCustomName() {
        return customName != null;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    @Override
    public Component itemName() {
        return itemName;
    }

    @Override
    public void itemName(Component name) {
        itemName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level restriction flag is ignored here and any level is stored, whereas Bukkit, when
        // the flag is false, stores only levels between the enchantment's start and maximum level
        // and returns false otherwise.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new StandInProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return profile == null || profile.getId() == null ? null : Bukkit.getOfflinePlayer(profile.getId());
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public PotionType getBasePotionType() {
        return potionType;
    }

    public void setBasePotionType(PotionType type) {
        potionType = type;
    }

    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        // Any power, including a negative one, is stored here, whereas Bukkit rejects a power
        // outside its allowed range with an IllegalArgumentException.
        this.power = power;
    }

    public boolean hasStoredEnchants() {
        return !storedEnchants.isEmpty();
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return Map.copyOf(storedEnchants);
    }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // As in addEnchant, the flag is ignored here and any level is stored, unlike Bukkit, which
        // checks the level range when the flag is false.
        return !Objects.equals(storedEnchants.put(enchantment, level), level);
    }

    public boolean removeStoredEnchant(Enchantment enchantment) {
        return storedEnchants.remove(enchantment) != null;
    }

    public static class Skull extends StandInItemMeta implements SkullMeta {
        public Skull() {
        }

        Skull(Map<String, Object> map) {
            super(map);
        }
    }

    public static class Potion extends StandInItemMeta implements PotionMeta {
        public Potion() {
        }

        Potion(Map<String, Object> map) {
            super(map);
        }
    }

    public static class Firework extends StandInItemMeta implements FireworkMeta {
        public Firework() {
        }

        Firework(Map<String, Object> map) {
            super(map);
        }
    }

    public static class EnchantedBook extends StandInItemMeta implements EnchantmentStorageMeta {
        public EnchantedBook() {
        }

        EnchantedBook(Map<String, Object> map) {
            super(map);
        }
    }
}
