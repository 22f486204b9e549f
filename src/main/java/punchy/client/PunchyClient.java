/*
 * Installs the menu and registers the menu key at startup. Afterwards it holds the feature state
 * machines as static singletons and runs them from one end-of-tick method in a fixed order:
 * Bedrock items, the state machines, shield physics, the animation manager, mace physics,
 * level-change resets, model parts and their particle triggers, per-arm particle resets, menu key
 * presses, then the two warning screens. The last level and each arm's last held stack stay in
 * static fields between ticks so changes can be detected.
 */
package punchy.client;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.gui.MissingAnimationPackWarnings;
import punchy.client.gui.StartupCompatibilityWarnings;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.mc.MenuBoot;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.FishingLineAttachment;
import punchy.client.render.MacePhysics;
import punchy.client.render.ShieldImpactPhysics;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.InteractionStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;

/**
 * The mod's client entrypoint, named in fabric.mod.json: creates and installs what the rest of
 * the mod reaches through it. The game hooks call its tick and reload entry points.
 */
public class PunchyClient implements ClientModInitializer {

    /**
     * The state machines live for the whole client session. Only the walk-on-water one is handed
     * out through a getter; the rest are reached only from onClientTick.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final WalkOnWaterStateMachine WALK_ON_WATER = new WalkOnWaterStateMachine();
    private static final BowStateMachine BOW = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW = new CrossbowStateMachine();
    private static final ShieldStateMachine SHIELD = new ShieldStateMachine();
    private static final SwimmingStateMachine SWIMMING = new SwimmingStateMachine();
    private static final AttackStateMachine ATTACK = new AttackStateMachine();
    private static final InteractionStateMachine INTERACTION = new InteractionStateMachine();
    private static final MiningStateMachine MINING = new MiningStateMachine();
    /**
     * The level seen at the last tick, compared by reference in onClientTick. It starts null, so
     * the first non-null level also counts as a change.
     */
    private static class_1937 level;
    /** What each arm held at the last tick. */
    private static final EnumMap<class_1306, class_1799> HELD = new EnumMap<>(class_1306.class);
    /** The key that opens the Punchy menu. */
    private static final class_304 OPEN_MENU = new class_304("key.punchy.open_main_menu", GLFW.GLFW_KEY_O, "key.categories.punchy");

    @Override
    public void onInitializeClient() {
        MenuBoot.install();
        // Registered once at client init; onClientTick polls this same OPEN_MENU object for
        // presses.
        KeyBindingHelper.registerKeyBinding(OPEN_MENU);
        LOGGER.info("Punchy client initialised");
    }

    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine() {
        return WALK_ON_WATER;
    }

    /**
     * An arm whose held item changed starts its particles over: those still in its hand are let go
     * into the level.
     */
    private static void resetChangedParticleArms(class_310 client) {
        for (class_1306 arm : class_1306.values()) {
            // Without a player, both arms count as holding class_1799.field_8037, so a tick
            // without a player compares every arm against that stack.
            class_1799 held = client.field_1724 == null ? class_1799.field_8037 : client.field_1724.method_61420(arm);
            // put returns the value stored on the previous tick. On the very first tick it is
            // null, so no arm is reset until there is an earlier stack to compare with.
            class_1799 last = HELD.put(arm, held.method_7972());
            if (last != null && !class_1799.method_31577(last, held)) {
                ModelPartsParticleSystem.resetArm(arm);
            }
        }
    }

    /** End of each client tick. */
    public static void onClientTick(class_310 client) {
        BedrockItemSystem.get().tick(client);
        // Only the walk-on-water machine is skipped without a player. The others and the physics
        // below are called with no player too, and MacePhysics receives the null player directly.
        if (client.field_1724 != null) {
            WALK_ON_WATER.tick(client);
        }
        // These run before PunchyAnimationManager.tick, whose call resets
        // AnimationIntentCoordinator, so the action requests they make here are arbitrated against
        // one another.
        BOW.tick(client);
        CROSSBOW.tick(client);
        SHIELD.tick(client);
        SWIMMING.tick(client);
        ATTACK.tick(client);
        INTERACTION.tick(client);
        MINING.tick(client);
        ShieldImpactPhysics.get().tick();
        PunchyAnimationManager.tick(client);
        MacePhysics.get().tick(client.field_1724);
        // This is a reference comparison, so switching to a new level object or losing the level
        // (null) both run the resets below once.
        if (client.field_1687 != level) {
            // A new level (or none): nothing captured in the old one may anchor a line, and no
            // attack recorded there carries over.
            level = client.field_1687;
            FishingLineAttachment.reset();
            AttackActionTracker.clear();
            ModelPartsParticleSystem.resetAll();
        }
        ModelPartsSystem.get().tick(client);
        ModelPartsParticleSystem.tickTriggers(client);
        // Runs after this tick's particle triggers, and leaves HELD filled for the next tick's
        // comparison.
        resetChangedParticleArms(client);
        // Loops until method_1436 returns false, opening the registered menu once for each true
        // result.
        while (OPEN_MENU.method_1436()) {
            MenuRegistry.global().open(client.field_1755, null);
        }
        StartupCompatibilityWarnings.tick(client);
        MissingAnimationPackWarnings.tick(client);
    }
}
