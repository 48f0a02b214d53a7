/*
 * Applies item metadata from a YAML item definition onto an ItemStack. setMeta first reads an
 * optional meta_tags block of general ItemMeta options. It then checks a series of type-specific
 * sections (armor trim, banners, block states, books, fireworks, potions and others); each one
 * casts the meta to its interface, fills it in and writes it back with setItemMeta. hasSetter
 * skips options whose setter the running server's meta class does not expose, and
 * has/getUnsafeObject resolve trim names by reflecting over static fields. Nested items such as
 * container contents go back through Parser.serializeItem along with the shared configuration
 * field.
 */
package me.pm2.infiniteshops.utils.builder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.utils.NamespacedKeyUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.banner.Pattern;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TropicalFish;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.AxolotlBucketMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.OminousBottleMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.ShieldMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.TropicalFishBucketMeta;
import org.bukkit.inventory.meta.WritableBookMeta;
import org.bukkit.inventory.meta.components.BlocksAttacksComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.JukeboxPlayableComponent;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.inventory.meta.components.WeaponComponent;
import org.bukkit.inventory.meta.components.consumable.ConsumableComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.spawner.Spawner;

public class ParserMeta {
	/**
	 * Passed unchanged to every Parser.serializeItem and serializeItems call made here, for
	 * use_remainder, container, shulker, bundle and crossbow items. Because it is static, whatever
	 * value it holds when setMeta runs applies to all of them.
	 */
	public static String configuration;
	/**
	 * Reads sections under path and applies them in a fixed order. meta_tags is handled first on
	 * its own ItemMeta, which is committed before a fresh meta is fetched for the rest. Every
	 * later section casts that single fetched object, so each setItemMeta call writes all changes
	 * made so far. A section whose cast yields null returns from the whole method, so every
	 * section after it is skipped. Each section requires the item to carry the matching meta type;
	 * otherwise the cast throws ClassCastException.
	 */
	@SuppressWarnings("deprecation")
	public static void setMeta(ItemStack itemStack, YamlConfiguration yml, String path) {
		// The whole general-options block runs only when meta_tags exists, and every option inside
		// it is optional.
		if (yml.get(path+".meta_tags") != null){
			final String p = path+".meta_tags";
			ItemMeta meta = itemStack.getItemMeta();
			// An item with no meta ends the call here, skipping every type-specific section as
			// well.
			if (meta == null) return;
			// Boolean flags go through isTrue, so they can only be switched on; a value other than
			// true leaves the item's current setting alone.
			if (hasSetter(meta, "setUnbreakable") && isTrue(yml, p+".unbreakable")) {
				meta.setUnbreakable(true);
			}
			if (hasSetter(meta, "setHideTooltip") && isTrue(yml, p+".hide_tool_tip")) {
				meta.setHideTooltip(true);
			}
			if (hasSetter(meta, "setFireResistant") && isTrue(yml, p+".fire_resistant")) {
				meta.setFireResistant(true);
			}
			if (hasSetter(meta, "setLocalizedName") && yml.get(p+".localized_name") != null) {
				meta.setLocalizedName(yml.getString(p+".localized_name"));
			}
			if (hasSetter(meta, "setEnchantable") && yml.get(p+".enchantable") != null) {
				// The first value from Eval.scanNumber in int mode is truncated to int, so a text
				// value is accepted as long as Eval can read a number from it.
				meta.setEnchantable((int) Eval.scanNumber(yml.getString(p+".enchantable"), "int")[0]);
			}
			if (hasSetter(meta, "setTooltipStyle") && yml.get(p+".tooltip_style") != null) {
				// A tooltip_style key that NamespacedKeyUtils cannot resolve is handed to the
				// setter unchanged; only a missing string is rejected, with NullPointerException
				// from requireNonNull.
				meta.setTooltipStyle(NamespacedKeyUtils.getNamespacedKey(Objects.requireNonNull(
						yml.getString(p + ".tooltip_style"))));
			}
			if (hasSetter(meta, "setItemModel") && yml.get(p+".item_model") != null) {
				meta.setItemModel(NamespacedKeyUtils.getNamespacedKey(Objects.requireNonNull(
						yml.getString(p + ".item_model"))));
			}
			if (hasSetter(meta, "setEnchantmentGlintOverride") && isTrue(yml, p+".enchantment_glint_override")) {
				meta.setEnchantmentGlintOverride(true);
			}
			if (hasSetter(meta, "setGlider") && isTrue(yml, p+".glider")) {
				meta.setGlider(true);
			}
			// The config value names a damage-type tag. If the key cannot be built or no such tag
			// exists in the damage type registry, the option is skipped without error.
			if (hasSetter(meta, "setDamageResistant") && yml.get(p+".damage_resistant") != null) {
				String tagString = yml.getString(p+".damage_resistant");
				assert tagString != null;
				// Convert the string to a NamespacedKey (assuming namespaced keys are used for tags)
				NamespacedKey key = NamespacedKeyUtils.getNamespacedKey(tagString);
				if (key != null) {
					// Get the Tag<DamageType> from Bukkit's damage type tag registry
					Tag<DamageType> tag = Bukkit.getTag(Tag.REGISTRY_DAMAGE_TYPES, key, DamageType.class);
					if (tag != null) {
						meta.setDamageResistant(tag);
					}
				}
			}
			if (hasSetter(meta, "setMaxStackSize") && yml.get(p+".max_stack_size") != null) {
				meta.setMaxStackSize((int) Eval.scanNumber(yml.getString(p+".max_stack_size"), "int")[0]);
			}
			if (hasSetter(meta, "setRarity") && yml.get(p+".rarity") != null) {
				// The rarity text must match an ItemRarity constant exactly, case included;
				// otherwise valueOf throws IllegalArgumentException.
				meta.setRarity(ItemRarity.valueOf(yml.getString(p+".rarity")));
			}
			if (hasSetter(meta, "setUseRemainder") && yml.get(p+".use_remainder") != null) {
				// The remainder item is parsed recursively from the nested use_remainder section,
				// using the same YAML and the shared configuration value.
				meta.setUseRemainder(Parser.serializeItem(yml, configuration, p+".use_remainder"));
			}
			// Component sections are turned into a map and passed to ConfigurationSerialization,
			// whose deserializer expects camelCase keys. For use_cooldown and food_component, the
			// snake_case config keys are renamed here: cooldown_seconds becomes cooldownSeconds
			// and can_always_eat becomes canAlwaysEat. Absent keys are left out of the map.
			if (hasSetter(meta, "setUseCooldown")  && yml.getConfigurationSection(p + ".use_cooldown") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".use_cooldown");
				Map<String, Object> data = new HashMap<>();
				assert section != null;
				if (section.contains("cooldown_seconds")) {
					data.put("cooldownSeconds", section.getDouble("cooldown_seconds"));
				}
				if (section.contains("cooldown_group")) {
					// An unresolvable cooldown_group is dropped from the map, so the component is
					// built from the remaining keys.
					NamespacedKey key = NamespacedKeyUtils.getNamespacedKey(Objects.requireNonNull(
							section.getString("cooldown_group")));
					if (key != null) {
						data.put("cooldownGroup", key);
					}
				}
				UseCooldownComponent component = (UseCooldownComponent) ConfigurationSerialization.deserializeObject(data,
						UseCooldownComponent.class);
				meta.setUseCooldown(component);
			}
			if (hasSetter(meta, "setFood") && yml.getConfigurationSection(p + ".food_component") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".food_component");
				Map<String, Object> data = new HashMap<>();
				assert section != null;
				if (section.contains("nutrition")) {
					data.put("nutrition", section.getInt("nutrition"));
				}
				if (section.contains("saturation")) {
					// getDouble returns a double, and saturation is narrowed to float before it
					// goes into the map.
					data.put("saturation", (float) section.getDouble("saturation"));
				}
				if (section.contains("can_always_eat")) {
					data.put("canAlwaysEat", section.getBoolean("can_always_eat"));
				}
				FoodComponent foodComponent = (FoodComponent) ConfigurationSerialization.deserializeObject(data,
						FoodComponent.class);
				meta.setFood(foodComponent);
			}
			// Unlike food and cooldown, the consumable, tool and weapon sections are read with
			// their camelCase keys already in the config, e.g. consumeSeconds, so no renaming
			// takes place.
			if (hasSetter(meta, "setConsumable") && yml.getConfigurationSection(p + ".consumable") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".consumable");
				Map<String, Object> data = new HashMap<>();
				 if (section.contains("consumeSeconds")) {
					 data.put("consumeSeconds", (float) section.getDouble("consumeSeconds"));
				 }
				 if (section.contains("animation")) {
					 data.put("animation", section.getString("animation"));
				 }
				 if (section.contains("sound")) {
					 data.put("sound", section.getString("sound"));
				 }
				 if (section.contains("consumeParticles")) {
					 data.put("consumeParticles", section.getBoolean("consumeParticles"));
				 }
				 if (section.contains("effects")) {
					 // The effects list is passed as stored, so its entries must already be in the
					 // form the ConsumableComponent deserializer accepts.
					 data.put("effects", section.getList("effects"));
				 }
				ConsumableComponent component = (ConsumableComponent) ConfigurationSerialization.deserializeObject(data,
						ConsumableComponent.class);
				meta.setConsumable(component);
			}
			if (hasSetter(meta, "setTool") && yml.getConfigurationSection(p + ".tool_component") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".tool_component");
				Map<String, Object> data = new HashMap<>();
				if (section.contains("defaultMiningSpeed")) {
					data.put("defaultMiningSpeed", (float) section.getDouble("defaultMiningSpeed"));
				}
				if (section.contains("damagePerBlock")) {
					data.put("damagePerBlock", section.getInt("damagePerBlock"));
				}
				if (section.contains("canDestroyBlocksInCreative")) {
					data.put("canDestroyBlocksInCreative", section.getBoolean("canDestroyBlocksInCreative"));
				}
				if (section.contains("rules")) {
					data.put("rules", section.getList("rules"));
				}
				ToolComponent toolComponent = (ToolComponent) ConfigurationSerialization.deserializeObject(data,
						ToolComponent.class);
				meta.setTool(toolComponent);
			}
			if (hasSetter(meta, "setWeapon") && yml.getConfigurationSection(p + ".weapon_component") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".weapon_component");
				Map<String, Object> data = new HashMap<>();
				if(section.contains("itemDamagePerAttack")) {
					data.put("itemDamagePerAttack", section.getInt("itemDamagePerAttack"));
				}
				if(section.contains("disableBlockingForSeconds")) {
					data.put("disableBlockingForSeconds", (float)section.getDouble("disableBlockingForSeconds"));
				}
				WeaponComponent weaponComponent = (WeaponComponent) ConfigurationSerialization.deserializeObject(data,
						WeaponComponent.class);
				meta.setWeapon(weaponComponent);
			}
			// blocks_attacks, equippable and jukebox_playable_component copy every direct child
			// key and value unchanged into the deserializer map. Config keys must therefore
			// already match the component's serialized key names exactly, and nested children
			// arrive as whatever section object the YAML holds.
			if (hasSetter(meta, "setBlocksAttacks") && yml.getConfigurationSection(p + ".blocks_attacks") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".blocks_attacks");
				Map<String, Object> data = new HashMap<>();
				for(String key : section.getKeys(false)){
					data.put(key, section.get(key));
				}
				BlocksAttacksComponent component = (BlocksAttacksComponent) ConfigurationSerialization.deserializeObject(data,
						BlocksAttacksComponent.class);
				meta.setBlocksAttacks(component);
			}
			if (hasSetter(meta, "setEquippable") && yml.getConfigurationSection(p + ".equippable") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".equippable");
				Map<String, Object> data = new HashMap<>();
				for(String key : section.getKeys(false)){
					data.put(key, section.get(key));
				}
				EquippableComponent equippable = (EquippableComponent) ConfigurationSerialization.deserializeObject(data,
						EquippableComponent.class);
				meta.setEquippable(equippable);
			}
			if (hasSetter(meta, "setJukeboxPlayable") && yml.getConfigurationSection(p + ".jukebox_playable_component") != null) {
				ConfigurationSection section = yml.getConfigurationSection(p + ".jukebox_playable_component");
				Map<String, Object> data = new HashMap<>();
				for(String key : section.getKeys(false)){
					data.put(key, section.get(key));
				}
				JukeboxPlayableComponent jukeboxPlayable = (JukeboxPlayableComponent) ConfigurationSerialization.deserializeObject(data,
						JukeboxPlayableComponent.class);
				meta.setJukeboxPlayable(jukeboxPlayable);
			}
			// The break sound is looked up in the Sound registry by namespaced key. An
			// unresolvable key or an unregistered sound leaves the item unchanged.
			if (hasSetter(meta, "setBreakSound") && yml.getString(p+".break_sound") != null) {
				NamespacedKey key = NamespacedKeyUtils.getNamespacedKey(Objects.requireNonNull(
						yml.getString(p + ".break_sound")));
				if (key != null) {
					Registry<Sound> soundRegistry = Bukkit.getRegistry(Sound.class);
					if (soundRegistry != null) {
						Sound sound = soundRegistry.get(key);
						if (sound != null) {
							meta.setBreakSound(sound);
						}
					}
				}
			}
			// Commits the meta_tags changes before the re-read on the next line; without it, the
			// fresh meta would not contain them.
			itemStack.setItemMeta(meta);
		}
		// May be null for items without meta. Each section below checks the result of its cast and
		// returns if it is null.
		ItemMeta meta = itemStack.getItemMeta();

		/*
		 ARMOR TAGS
		 */
		if (yml.get(path+".armor_tags") != null) {
			// Within this section "path" points inside armor_tags; it is set back to the item's
			// root path at the end, so later sections read their keys from the root.
			path = path + ".armor_tags";
			// TrimPattern and TrimMaterial are resolved by static field name, not through a
			// registry. Only when both resolve is a trim applied; a single missing or unknown name
			// leaves the armor untrimmed with no error.
			ArmorMeta armorMeta = (ArmorMeta) meta;
			if (armorMeta == null) return;
			TrimPattern trimPattern = has(yml.getString(path + ".trim_pattern"), TrimPattern.class) ?
							(TrimPattern) getUnsafeObject(yml.getString(path + ".trim_pattern"), TrimPattern.class) : null;
			TrimMaterial trimMaterial = has(yml.getString(path + ".trim_material"), TrimMaterial.class) ?
							(TrimMaterial) getUnsafeObject(yml.getString(path + ".trim_material"), TrimMaterial.class) : null;
			if (trimPattern != null && trimMaterial != null) {
				ArmorTrim armorTrim = new ArmorTrim(trimMaterial, trimPattern);
				armorMeta.setTrim(armorTrim);
				itemStack.setItemMeta(armorMeta);
			}
			path = path.substring(0, path.length() - ".armor_tags".length());
		}
		/*
		 AXOLOTL VARIANT (AXOLOTL BUCKET META)
		 */
		if (yml.get(path + ".axolotl_variant") != null) {
			// The variant text must equal an Axolotl.Variant constant name exactly.
			AxolotlBucketMeta axolotlMeta = (AxolotlBucketMeta) meta;
			if (axolotlMeta == null) return;
			axolotlMeta.setVariant(Axolotl.Variant.valueOf(yml.getString(path + ".axolotl_variant")));
			itemStack.setItemMeta(axolotlMeta);
		}
		/*
		 BANNER TAGS (BANNER META)
		 */
		if (yml.get(path + ".banner_tags") != null) {
			// Each child section of banner_tags is one pattern, given to Pattern's map constructor
			// and added in key order. setPatterns replaces any patterns the banner already has.
			path = path + ".banner_tags";
			BannerMeta bannerMeta = (BannerMeta) meta;
			if (bannerMeta == null) return;
			List<Pattern> patterns_list = new ArrayList<>();
			for (String key : yml.getConfigurationSection(path).getKeys(false)) {
				Map<String, Object> patterns = yml.getConfigurationSection(path + "." + key).getValues(true);
				patterns_list.add(new Pattern(patterns));
			}
			bannerMeta.setPatterns(patterns_list);
			itemStack.setItemMeta(bannerMeta);
			// Restores path to the item root so that the following sections look up their keys at
			// the right level.
			path = path.substring(0, path.length() - ".banner_tags".length());
		}
		/*
		 BLOCKSTATE TAGS (BLOCKSTATE META)
		 */
		if (yml.get(path + ".block_state_tags") != null) {
			path = path + ".block_state_tags";
			BlockStateMeta blockStateMeta = (BlockStateMeta) meta;
			// Every nested block below edits the meta's block state and then stores it back with
			// setBlockState. Edits made to the state object reach the meta only through that call,
			// and they reach the item only through the setItemMeta after all nested blocks.
			if (blockStateMeta == null) return;
			/*
			 BANNER TAGS (Inside blockstate)
			 */
			if (yml.get(path + ".banner") != null) {
				Banner banner = (Banner) blockStateMeta.getBlockState();
				if (yml.get(path + ".banner.base_color") != null) {
					DyeColor baseColor = DyeColor.valueOf(yml.getString(path + ".banner.base_color"));
					banner.setBaseColor(baseColor);
				}
				List<Pattern> patterns = new ArrayList<>();
				for (String key : yml.getConfigurationSection(path + ".banner").getKeys(false)) {
					// base_color sits beside the pattern entries in the same section, so it is
					// skipped when collecting patterns. Every other child must be a section that
					// Pattern can be built from.
					if (key.equalsIgnoreCase("base_color")) continue;
					Map<String, Object> pattern = yml.getConfigurationSection(path + ".banner." + key).getValues(true);
					patterns.add(new Pattern(pattern));
				}
				banner.setPatterns(patterns);
				banner.update();
				blockStateMeta.setBlockState(banner);
			}
			/*
			 Container items (Inside blockstate)
			 */
			if (yml.get(path + ".container_items") != null) {
				Container container = (Container) blockStateMeta.getBlockState();
				// The array matches the container's inventory size. Slots that are not listed stay
				// null, so setContents leaves them empty.
				ItemStack[] item = new ItemStack[container.getInventory().getSize()];
				for (String key : yml.getConfigurationSection(path + ".container_items").getKeys(false)) {
					ItemStack i = Parser.serializeItem(yml, configuration, path + ".container_items." + key);
					// Each entry's position key is the zero-based slot index. An index outside the
					// array throws ArrayIndexOutOfBoundsException. When two entries use the same
					// index, the one read later wins, because it overwrites the earlier item.
					int position = (int) Eval.scanNumber(yml.getString(path + ".container_items." + key + ".position"), "int")[0];
					item[position] = i;
				}
				container.getInventory().setContents(item);
				container.update();
				blockStateMeta.setBlockState(container);
			}
			/*
			 Shulkerbox items (Inside blockstate)
			 */
			if (yml.get(path + ".shulker_items") != null) {
				ShulkerBox shulkerBox = (ShulkerBox) blockStateMeta.getBlockState();
				// The array is fixed at 27 slots, whatever size the shulker inventory reports;
				// positions are read the same way as for container_items.
				ItemStack[] item = new ItemStack[27];
				for (String key : yml.getConfigurationSection(path + ".shulker_items").getKeys(false)) {
					ItemStack i = Parser.serializeItem(yml, configuration, path + ".shulker_items." + key);
					int position = (int) Eval.scanNumber(yml.getString(path + ".shulker_items." + key + ".position"), "int")[0];
					item[position] = i;
				}
				shulkerBox.getInventory().setContents(item);
				shulkerBox.update();
				blockStateMeta.setBlockState(shulkerBox);
			}
			/*
			 SPAWNER META (Inside blockstate)
			 */
			if (yml.get(path + ".spawner") != null && yml.get(path + ".spawner.entity_type") != null){
				// The result of Parser.hasCreature picks which spawner type the block state is
				// cast to. Only the CreatureSpawner branch calls update(); in both branches
				// setBlockState hands the edited state back.
				if (!Parser.hasCreature()) {
					CreatureSpawner spawner = (CreatureSpawner) blockStateMeta.getBlockState();
					spawner.setSpawnedType(EntityType.valueOf(yml.getString(path + ".spawner.entity_type")));
					spawner.setMinSpawnDelay((int) Eval.scanNumber(yml.getString(path + ".spawner.min_spawn_delay"), "int")[0]);
					spawner.setMaxSpawnDelay((int) Eval.scanNumber(yml.getString(path + ".spawner.max_spawn_delay"), "int")[0]);
					spawner.setMaxNearbyEntities((int) Eval.scanNumber(yml.getString(path + ".spawner.max_nearby_entities"), "int")[0]);
					spawner.setSpawnCount((int) Eval.scanNumber(yml.getString(path + ".spawner.spawn_count"), "int")[0]);
					spawner.update();
					blockStateMeta.setBlockState(spawner);
				}else{
					Spawner spawner = (Spawner) blockStateMeta.getBlockState();
					spawner.setSpawnedType(EntityType.valueOf(yml.getString(path + ".spawner.entity_type")));
					spawner.setMinSpawnDelay((int) Eval.scanNumber(yml.getString(path + ".spawner.min_spawn_delay"), "int")[0]);
					spawner.setMaxSpawnDelay((int) Eval.scanNumber(yml.getString(path + ".spawner.max_spawn_delay"), "int")[0]);
					spawner.setMaxNearbyEntities((int) Eval.scanNumber(yml.getString(path + ".spawner.max_nearby_entities"), "int")[0]);
					spawner.setSpawnCount((int) Eval.scanNumber(yml.getString(path + ".spawner.spawn_count"), "int")[0]);
					blockStateMeta.setBlockState((BlockState) spawner);
				}
			}
			itemStack.setItemMeta(blockStateMeta);
			path = path.substring(0, path.length() - ".block_state_tags".length());
		}
		/*
		 BOOK TAGS (BOOK META)
		 */
		if (yml.get(path + ".book_tags") != null) {
			// The cast and null check happen before path moves into book_tags, so returning here
			// leaves path at the item root.
			BookMeta bookMeta = (BookMeta) meta;
			if (bookMeta == null) return;
			path = path + ".book_tags";
			// Each book field is set only when the meta class has that setter and the key is
			// present, so missing keys keep the book's existing values.
			if (hasSetter(bookMeta, "setAuthor")) {
				if (yml.get(path + ".author") != null){
					bookMeta.setAuthor(yml.getString(path + ".author"));
				}
			}
			if (hasSetter(bookMeta, "setTitle")) {
				if (yml.get(path + ".title") != null){
					bookMeta.setTitle(yml.getString(path + ".title"));
				}
			}
			if (hasSetter(bookMeta, "setGeneration")) {
				if (yml.get(path + ".generation") != null) {
					// Generation text must match a BookMeta.Generation constant exactly.
					bookMeta.setGeneration(BookMeta.Generation.valueOf(yml.getString(path + ".generation")));
				}
			}
			if (hasSetter(bookMeta, "setPages")) {
				if (yml.get(path + ".pages") != null){
					// The pages list replaces every existing page, with one list entry per page.
					bookMeta.setPages(yml.getStringList(path + ".pages"));
				}
			}
			itemStack.setItemMeta(bookMeta);
			path = path.substring(0, path.length() - ".book_tags".length());
		}
		/*
		 BUNDLE ITEMS (BUNDLE META)
		 */
		if (yml.get(path + ".bundle_items") != null) {
			BundleMeta bundleMeta = (BundleMeta) meta;
			if (bundleMeta == null) return;
			// The whole bundle_items section is handed to Parser.serializeItems, and its result
			// replaces the bundle's contents.
			bundleMeta.setItems(Parser.serializeItems(yml, configuration, path + ".bundle_items"));
			itemStack.setItemMeta(bundleMeta);
		}
		/*
		 COMPASS TAGS (COMPASS META)
		 */
		if (yml.get(path + ".compass_tags") != null) {
			CompassMeta compassMeta = (CompassMeta) meta;
			if(compassMeta == null) return;
			if (hasSetter(compassMeta, "setLodestone")) {
				if (yml.get(path + ".compass_tags.lodestone_location") != null){
					// The location text is converted by LocationUtils.stringToLoc; a missing value
					// throws NullPointerException in requireNonNull before that call.
					compassMeta.setLodestone(LocationUtils.stringToLoc(Objects.requireNonNull(yml.getString(path + ".compass_tags.lodestone_location"))));
				}
			}
			if (hasSetter(compassMeta, "setLodestoneTracked")) {
				if (yml.get(path + ".compass_tags.lodestone_tracked") != null){
					// Only the text true, in any letter case, turns tracking on. Any other present
					// value sets tracking off explicitly, unlike isTrue, which would leave the
					// setting untouched.
					compassMeta.setLodestoneTracked(Objects.requireNonNull(yml.getString(path + ".compass_tags.lodestone_tracked")).equalsIgnoreCase("true"));
				}
			}
			itemStack.setItemMeta(compassMeta);
		}
		/*
		 CROSSBOW (CROSSBOW META)
		 */
		if (yml.get(path + ".crossbow_tags") != null) {
			CrossbowMeta crossbowMeta = (CrossbowMeta) meta;
			if (crossbowMeta == null) return;
			path = path + ".crossbow_tags";
			// Every entry under crossbow_tags is treated as a projectile item, and the resulting
			// list replaces the loaded projectiles.
			crossbowMeta.setChargedProjectiles(Parser.serializeItems(yml, configuration, path));
			itemStack.setItemMeta(crossbowMeta);
			path = path.substring(0, path.length() - ".crossbow_tags".length());
		}
		/*
		 DAMAGE (DAMAGEABLE META)
		 */
		if (yml.get(path + ".damage") != null) {
			Damageable damageable = (Damageable) meta;
			if (damageable == null) return;
			// Damage is the Damageable damage value, read through Eval.scanNumber like the other
			// integer options.
			damageable.setDamage((int) Eval.scanNumber(yml.getString(path + ".damage"), "int")[0]);
			itemStack.setItemMeta(damageable);
		}
		// Each child needs both enchant and level. Entries missing either key, or whose enchant
		// name EnchantParser does not resolve, are skipped. The true argument lets levels go past
		// the enchantment's usual maximum.
		if (yml.get(path + ".stored_enchants") != null) {
			EnchantmentStorageMeta enchantment = (EnchantmentStorageMeta) meta;
			if(enchantment == null) return;
			for (String key : yml.getConfigurationSection(path + ".stored_enchants").getKeys(false)) {
				if (yml.get(path + ".stored_enchants." + key + ".enchant") != null
						&& yml.get(path + ".stored_enchants." + key + ".level") != null) {
					if (EnchantParser.getEnchant(yml.getString(path + ".stored_enchants." + key + ".enchant")) != null) {
						enchantment.addStoredEnchant(EnchantParser.getEnchant(yml.getString(path + ".stored_enchants." + key + ".enchant")), (int) Eval.scanNumber(yml.getString(path + ".stored_enchants." + key + ".level"), "int")[0], true);
					}
				}
			}
			itemStack.setItemMeta(enchantment);
		}
		/*
		 FIREWORK EFFECT TAGS (FIREWORK EFFECT META)
		 */
		if (yml.get(path + ".firework_effect_tags") != null) {
			FireworkEffectMeta fireworkEffectMeta = (FireworkEffectMeta) meta;
			if (fireworkEffectMeta == null) return;
			// The section's values, read deeply, are passed to FireworkEffect.deserialize, which
			// builds a single effect for a firework star.
			FireworkEffect effect = (FireworkEffect) FireworkEffect.deserialize(yml.getConfigurationSection(path + ".firework_effect_tags").getValues(true));
			fireworkEffectMeta.setEffect(effect);
			itemStack.setItemMeta(fireworkEffectMeta);
		}
		/*
		 FIREWORK TAGS (FIREWORK META)
		 */
		if (yml.get(path + ".firework_tags") != null) {
			FireworkMeta fireworkMeta = (FireworkMeta) meta;
			if (fireworkMeta == null) return;
			path = path + ".firework_tags";
			List<FireworkEffect> effects = new ArrayList<>();
			// The effects section is optional. Each child is one serialized FireworkEffect, and
			// all of them are appended to the effects the rocket already has.
			if (yml.getConfigurationSection(path + ".effects") != null) {
				for (String key : yml.getConfigurationSection(path + ".effects").getKeys(false)) {
					FireworkEffect effect = (FireworkEffect) FireworkEffect.deserialize(yml.getConfigurationSection(path + ".effects." + key).getValues(true));
					effects.add(effect);
				}
			}
			fireworkMeta.addEffects(effects.toArray(new FireworkEffect[0]));
			// power is read even when absent, so its value comes from however Eval.scanNumber
			// handles a null string.
			fireworkMeta.setPower((int) Eval.scanNumber(yml.getString(path + ".power"), "int")[0]);
			itemStack.setItemMeta(fireworkMeta);
			path = path.substring(0, path.length() - ".firework_tags".length());
		}
		/*
		 KNOWLEDGE TAGS (KNOWLEDGE META)
		 */
		if (yml.get(path + ".knowledge_tags") != null) {
			KnowledgeBookMeta knowledgeMeta = (KnowledgeBookMeta) meta;
			if (knowledgeMeta == null) return;
			List<String> recipes = yml.getStringList(path + ".knowledge_tags");
			// knowledge_tags is a plain list of namespaced recipe keys. Entries that
			// NamespacedKey.fromString cannot parse give null and are filtered out rather than
			// failing.
			knowledgeMeta.addRecipe(recipes.stream()
					.map(NamespacedKey::fromString)
					.filter(Objects::nonNull)
					.toArray(NamespacedKey[]::new));
			itemStack.setItemMeta(knowledgeMeta);
		}

		/*
		 LEATHER ARMOR TAGS (LEATHER ARMOR META)
		 */
		if (yml.get(path + ".leather_armor_tags") != null) {
			LeatherArmorMeta leatherMeta = (LeatherArmorMeta) meta;
			if (leatherMeta == null) return;
			// The section holds Color's serialized channel values, and the resulting colour
			// replaces the leather dye.
			leatherMeta.setColor(Color.deserialize(yml.getConfigurationSection(path + ".leather_armor_tags").getValues(true)));
			itemStack.setItemMeta(leatherMeta);
		}
		/*
		 MAP TAGS (MAP META)
		 */
		if (yml.get(path + ".map_tags") != null) {
			MapMeta mapMeta = (MapMeta) meta;
			if (mapMeta == null) return;
			path = path + ".map_tags";
			if (hasSetter(mapMeta, "setMapId") && yml.get(path + ".map_id") != null) {
				mapMeta.setMapId((int) Eval.scanNumber(yml.getString(path + ".map_id"), "int")[0]);
			}
			if (hasSetter(mapMeta, "setScaling") && yml.get(path + ".scaling") != null) {
				// As with compass tracking, only the text true enables scaling, and any other
				// present value disables it.
				mapMeta.setScaling(Objects.requireNonNull(yml.getString(path + ".scaling")).equalsIgnoreCase("true"));
			}
			if (hasSetter(mapMeta, "setLocationName") && yml.get(path + ".location_name") != null) {
				mapMeta.setLocationName(yml.getString(path + ".location_name"));
			}
			if (hasSetter(mapMeta, "setColor") && yml.get(path + ".color") != null) {
				// The map colour uses the same serialized Color map form as leather armour.
				mapMeta.setColor(Color.deserialize(yml.getConfigurationSection(path + ".color").getValues(true)));
			}
			itemStack.setItemMeta(mapMeta);
			path = path.substring(0, path.length() - ".map_tags".length());
		}
		/*
		 MUSIC INSTRUMENT (MUSIC INSTRUMENT META)
		 */
		if (yml.get(path + ".music_instrument") != null) {
			MusicInstrumentMeta musicMeta = (MusicInstrumentMeta) meta;
			if (musicMeta == null) return;
			// The key must resolve and name a known instrument; if NamespacedKeyUtils returns
			// null, requireNonNull throws before the lookup.
			musicMeta.setInstrument(MusicInstrument.getByKey(Objects.requireNonNull(NamespacedKeyUtils.getNamespacedKey(
					Objects.requireNonNull(yml.getString(path + ".music_instrument"))))));
			// meta and musicMeta refer to the same object, so passing meta still saves the
			// instrument.
			itemStack.setItemMeta(meta);
		}
		/*
		 OMINOUS BOTTLE TAGS (OMINOUS BOTTLE META)
		 */
		if (yml.get(path + ".ominous_bottle_amplifier") != null) {
			OminousBottleMeta ominousMeta = (OminousBottleMeta) meta;
			if (ominousMeta == null) return;
			ominousMeta.setAmplifier((int) Eval.scanNumber(yml.getString(path+".ominous_bottle_amplifier"), "int")[0]);
			itemStack.setItemMeta(ominousMeta);
		}
		/*
		 SHIELD META
		 */
		if (yml.get(path + ".shield_base_color") != null) {
			ShieldMeta shieldMeta = (ShieldMeta) meta;
			if (shieldMeta == null) return;
			// The colour is converted to the DyeColor with exactly that colour.
			// DyeColor.getByColor returns null when none matches, and that null is what gets
			// passed to setBaseColor.
			shieldMeta.setBaseColor(DyeColor.getByColor(Color.deserialize(
					yml.getConfigurationSection(path + ".shield_base_color").getValues(true))));
			itemStack.setItemMeta(shieldMeta);
		}
		/*
		 POTION TAGS (POTION META)
		 */
		if (yml.get(path + ".potion_tags") != null) {
			path = path + ".potion_tags";
			PotionMeta potionMeta = (PotionMeta) meta;
			if (potionMeta == null) return;
			if (yml.get(path + ".base_potion") != null) {
				// These hasSetter checks name the exact parameter types, so each option is applied
				// only if a method with that precise signature exists.
				if (hasSetter(potionMeta, "setBasePotionType", PotionType.class)) {
					potionMeta.setBasePotionType(PotionType.valueOf(yml.getString(path + ".base_potion")));
				}
			}
			if (yml.get(path + ".color") != null) {
				if (hasSetter(potionMeta, "setColor", Color.class)) {
					ConfigurationSection colorSection = yml.getConfigurationSection(path + ".color");
					if (colorSection != null) {
						// Colour values are read shallowly here, while leather and map colours are
						// read deeply. Color.deserialize receives only the direct keys of the
						// section.
						Map<String, Object> colorMap = colorSection.getValues(false);
						potionMeta.setColor(Color.deserialize(colorMap));
					}
				}
			}
			if (yml.get(path + ".duration") != null) {
				if (hasSetter(potionMeta, "setDurationScale", float.class)) {
					// duration is used as a duration scale, a float multiplier, and not as a tick
					// count. Multiplying by 1.0 does not change the value.
					potionMeta.setDurationScale((float) (yml.getDouble(path + ".duration") * 1.0));
				}
			}
			if (yml.get(path + ".name") != null) {
				if (hasSetter(potionMeta, "setCustomName", String.class)) {
					potionMeta.setCustomName(yml.getString(path + ".name"));
				}
			}
			// custom_effects must be a section, and each child is one effect. The instanceof check
			// also skips a list written in that place.
			if (yml.get(path + ".custom_effects") != null && yml.get(path + ".custom_effects") instanceof ConfigurationSection) {
				if (hasSetter(potionMeta, "addCustomEffect", PotionEffect.class, boolean.class)) {
					ConfigurationSection effects = yml.getConfigurationSection(path + ".custom_effects");
					for (String key : effects.getKeys(false)) {
						Map<String, Object> customEffects = effects.getConfigurationSection(key).getValues(false);
						// An effect entry with no effect key falls back to minecraft:regeneration,
						// and the key is resolved through the server's unsafe registry lookup.
						PotionEffectType effectType = Bukkit.getUnsafe().get(Registry.EFFECT,
								NamespacedKeyUtils.getNamespacedKey(customEffects.getOrDefault("effect", "minecraft:regeneration").toString()));
						// Missing values default to duration 1, amplifier 1 and all three flags
						// false. Present values are cast directly, so duration and amplifier must
						// be stored as integers and the flags as booleans; otherwise the casts
						// throw ClassCastException. The true passed to addCustomEffect overwrites
						// any existing effect of the same type.
						PotionEffect potionEffect = new PotionEffect(
								effectType,
								(int) customEffects.getOrDefault("duration", 1),
								(int) customEffects.getOrDefault("amplifier", 1),
								(boolean) customEffects.getOrDefault("ambient", false),
								(boolean) customEffects.getOrDefault("has-particles", false),
								(boolean) customEffects.getOrDefault("has-icon", false)
						);
						potionMeta.addCustomEffect(potionEffect, true);
					}
				}
			}
			itemStack.setItemMeta(potionMeta);
			path = path.substring(0, path.length() - ".potion_tags".length());
		}
		/*
		 REPAIRABLE
		 */
		if (yml.get(path + ".repair_cost") != null) {
			Repairable repairable = (Repairable) meta;
			if (repairable == null) return;
			// repair_cost is the anvil repair cost stored on Repairable meta.
			repairable.setRepairCost((int) Eval.scanNumber(yml.getString(path + ".repair_cost"), "int")[0]);
			itemStack.setItemMeta(repairable);
		}
		/*
		 SUSPICIOUS STEW TAGS (SUSPICIOUS STEW META)
		 */
		if (yml.get(path + ".suspicious_stew_effects") != null) {
			SuspiciousStewMeta suspiciousMeta = (SuspiciousStewMeta) meta;
			if (suspiciousMeta == null) return;
			path = path + ".suspicious_stew_effects";
			// Each child section is given to PotionEffect's map constructor, and the true argument
			// replaces an existing effect of the same type.
			for (String key : yml.getConfigurationSection(path).getKeys(false)) {
				PotionEffect potionEffect = new PotionEffect(yml.getConfigurationSection(path + "." + key).getValues(true));
				suspiciousMeta.addCustomEffect(potionEffect, true);
			}
			itemStack.setItemMeta(suspiciousMeta);
		}
		/*
		 SPAWNEGG META
		 */
		if (yml.get(path + ".spawn_egg_type") != null) {
			SpawnEggMeta spawnEggMeta = (SpawnEggMeta) meta;
			if (spawnEggMeta == null) return;
			// Any failure here, for example an entity name that is not an EntityType constant, is
			// swallowed. The egg then keeps its previous type, and the meta from this section is
			// not saved.
			try{
				spawnEggMeta.setSpawnedType(EntityType.valueOf(yml.getString(path + ".spawn_egg_type")));
				itemStack.setItemMeta(spawnEggMeta);
			}catch (Exception ignored){}
		}
		/*
		 TROPICAL FISH BUCKET (TROPICAL FISH BUCKET META)
		 */
		if (yml.get(path + ".tropical_fish_bucket_tags") != null) {
			TropicalFishBucketMeta tropicalMeta = (TropicalFishBucketMeta) meta;
			if (tropicalMeta == null) return;
			path = path + ".tropical_fish_bucket_tags";
			// Pattern, body colour and pattern colour are each optional. Each one that is present
			// must be an exact enum constant name.
			if (yml.get(path + ".pattern") != null)
				tropicalMeta.setPattern(TropicalFish.Pattern.valueOf(yml.getString(path + ".pattern")));
			if (yml.get(path + ".body_color") != null)
				tropicalMeta.setBodyColor(DyeColor.valueOf(yml.getString(path + ".body_color")));
			if (yml.get(path + ".pattern_color") != null)
				tropicalMeta.setPatternColor(DyeColor.valueOf(yml.getString(path + ".pattern_color")));
			itemStack.setItemMeta(tropicalMeta);
		}
		/*
		 WRITABLE BOOK META
		 */
		if (yml.get(path + ".writable_book_tags") != null) {
			WritableBookMeta writableMeta = (WritableBookMeta) meta;
			if (writableMeta == null) return;
			List<String> pages = new ArrayList<>();
			for (String key : yml.getConfigurationSection(path + ".writable_book_tags").getKeys(false)) {
				// Keys are page indexes in order and values are page text. A null page text throws
				// NullPointerException.
				pages.add(Objects.requireNonNull(yml.getString(path + ".writable_book_tags." + key)));
			}
			// The collected pages replace the book's existing pages, in the order the keys appear
			// in the section.
			writableMeta.setPages(pages);
			itemStack.setItemMeta(writableMeta);
		}
	}
	/**
	 * Returns false for a missing key. Otherwise the stored value is read as text and compared
	 * with true ignoring case, so other words such as yes give false.
	 */
	private static boolean isTrue(YamlConfiguration yml, String path) {
		if (yml.get(path) == null) {
			return false;
		}
		return Objects.requireNonNull(yml.getString(path)).equalsIgnoreCase("true");
	}
	/**
	 * True when the runtime class has a public method, inherited ones included, whose
	 * parameter types exactly match params. With no params given, any public method of that
	 * name matches. Any lookup failure counts as absent, so the caller skips that option instead of
	 * failing on server APIs that lack it.
	 */
	public static boolean hasSetter(Object instance, String methodName, Class<?>... params) {
		try {
			// Without parameter types, any overload counts. For example, setColor is found
			// whatever its parameter is, so gating on it does not ensure that the call made
			// afterwards fits.
			if (params.length == 0) return Arrays.stream(instance.getClass().getMethods()).anyMatch(m -> m.getName().equals(methodName));
			instance.getClass().getMethod(methodName, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Checks whether clazz declares a static field named after the text following a colon,
	 * ignoring case. For example, minecraft:coast becomes COAST, and a name without a colon is
	 * used whole. Any exception, such as a null name, gives false.
	 */
	private static boolean has(String name, Class<?> clazz) {
		try {
			// For a name with more than one colon, only the second segment is used: a:b:c resolves
			// to b.
			String fieldName = name.contains(":") ? name.split(":")[1] : name;
			fieldName = fieldName.toUpperCase();

			for (Field f : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(fieldName)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Resolves the name the same way as has and returns the value of the first matching static
	 * field. setAccessible is called so that a non-public field can also be read. With no match,
	 * or on any exception, it returns null; callers only reach this after has returned true.
	 */
	private static Object getUnsafeObject(String name, Class<?> clazz) {
		try {
			String fieldName = name.contains(":") ? name.split(":")[1] : name;
			fieldName = fieldName.toUpperCase();

			for (Field f : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(fieldName)) {
					f.setAccessible(true);
					return f.get(null);
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
