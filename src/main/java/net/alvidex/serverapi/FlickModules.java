/*
 * Holds one string id per toggleable client module, plus two unmodifiable lists built from those
 * same constants: COMPETITIVE, a nine-id subset, and ALL, the full set. The lists hold the
 * constants themselves, not copies of the literals, so changing a value here changes it in every
 * list that contains it. A newly added constant appears in neither list until it is written into
 * each list by hand.
 */
package net.alvidex.serverapi;

import java.util.List;

/**
 * Toggleable module ids. These are the {@code module} strings for {@link FlickAPI#disableModules}.
 */
public final class FlickModules {
    /**
     * The private constructor stops anyone creating an instance. The class carries only static
     * members, and because it is final it cannot be subclassed either.
     */
    private FlickModules() {}

    /**
     * Each value is the lowercase form of its constant's name, so ARMOR_STATUS becomes
     * "armor_status" and PERF_PANEL becomes "perf_panel". A caller that builds ids from names
     * relies on that pattern, so keep it for any new entry.
     */
    public static final String FPS = "fps";
    public static final String CPS = "cps";
    public static final String KEYSTROKES = "keystrokes";
    public static final String ARMOR_STATUS = "armor_status";
    public static final String POTION_EFFECTS = "potion_effects";
    public static final String COORDINATES = "coordinates";
    public static final String PING = "ping";
    public static final String CLOCK = "clock";
    public static final String SERVER_ADDRESS = "server_address";
    public static final String MEMORY = "memory";
    public static final String SATURATION = "saturation";
    public static final String TOGGLE_SPRINT = "toggle_sprint";
    public static final String HIT_COLOR = "hit_color";
    public static final String OLD_ANIMATIONS = "old_animations";
    public static final String REACH_DISPLAY = "reach_display";
    public static final String COMBO_COUNTER = "combo_counter";
    public static final String TARGET_HUD = "target_hud";
    public static final String LOW_FIRE = "low_fire";
    /**
     * HITBOXES, ZOOM, FULLBRIGHT, TIME_CHANGER, WEATHER_CHANGER, FREELOOK and MINIMAP are seven of
     * the nine ids that also appear in COMPETITIVE.
     */
    public static final String HITBOXES = "hitboxes";
    public static final String ZOOM = "zoom";
    public static final String FULLBRIGHT = "fullbright";
    public static final String CROSSHAIR = "crosshair";
    public static final String BLOCK_OUTLINE = "block_outline";
    public static final String TIME_CHANGER = "time_changer";
    public static final String WEATHER_CHANGER = "weather_changer";
    public static final String PARTICLES = "particles";
    public static final String FREELOOK = "freelook";
    public static final String AUTO_GG = "auto_gg";
    public static final String NICK_HIDER = "nick_hider";
    public static final String SCREENSHOTS = "screenshots";
    public static final String WAYPOINTS = "waypoints";
    public static final String CHAT_TWEAKS = "chat_tweaks";
    public static final String INVENTORY_BLUR = "inventory_blur";
    public static final String ITEM_PHYSICS = "item_physics";
    public static final String MINIMAP = "minimap";
    public static final String EMOTES = "emotes";
    public static final String PERF_PANEL = "perf_panel";
    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String VIEWMODEL = "viewmodel";
    public static final String PERSPECTIVE = "perspective";
    public static final String HURT_CAM = "hurt_cam";
    public static final String CLEAR_WATER = "clear_water";
    public static final String FAST_CHEST = "fast_chest";
    public static final String HIT_SOUNDS = "hit_sounds";
    public static final String SWING_ANIMATIONS = "swing_animations";
    public static final String TOTEM_POP = "totem_pop";
    public static final String HIT_BUBBLES = "hit_bubbles";
    public static final String HIT_MARKER = "hit_marker";
    public static final String DAMAGE_NUMBERS = "damage_numbers";
    public static final String COLOR_SATURATION = "color_saturation";
    public static final String MOTION_BLUR = "motion_blur";
    public static final String KILL_EFFECTS = "kill_effects";
    /**
     * TARGET_ESP and TRAJECTORIES complete the nine ids in COMPETITIVE. Every COMPETITIVE entry is
     * also in ALL, so disabling ALL covers them too.
     */
    public static final String TARGET_ESP = "target_esp";
    public static final String JUMP_CIRCLES = "jump_circles";
    public static final String TRAILS = "trails";
    public static final String CHINA_HAT = "china_hat";
    public static final String AURA = "aura";
    public static final String TRAJECTORIES = "trajectories";
    public static final String AMBIENCE = "ambience";
    /**
     * GLINT_COLOR is the last of the sixty constants and also the last entry of ALL. Add new ids
     * after it to keep ALL in declaration order.
     */
    public static final String GLINT_COLOR = "glint_color";

    /** Modules that give a competitive advantage, for servers that want to disable them. */
    public static final List<String> COMPETITIVE = List.of(
            FULLBRIGHT, MINIMAP, FREELOOK, HITBOXES, ZOOM, WEATHER_CHANGER, TIME_CHANGER, TARGET_ESP, TRAJECTORIES);

    /**
     * ALL lists all sixty constants exactly once, in declaration order. List.of returns an
     * unmodifiable list, so add or remove calls throw UnsupportedOperationException. List.of also
     * throws NullPointerException on a null element, so every constant must be initialised before
     * this line runs.
     */
    public static final List<String> ALL = List.of(
            FPS, CPS, KEYSTROKES, ARMOR_STATUS, POTION_EFFECTS, COORDINATES, PING, CLOCK, SERVER_ADDRESS, MEMORY,
            SATURATION, TOGGLE_SPRINT, HIT_COLOR, OLD_ANIMATIONS, REACH_DISPLAY, COMBO_COUNTER, TARGET_HUD, LOW_FIRE,
            HITBOXES, ZOOM, FULLBRIGHT, CROSSHAIR, BLOCK_OUTLINE, TIME_CHANGER, WEATHER_CHANGER, PARTICLES, FREELOOK,
            AUTO_GG, NICK_HIDER, SCREENSHOTS, WAYPOINTS, CHAT_TWEAKS, INVENTORY_BLUR, ITEM_PHYSICS, MINIMAP, EMOTES,
            PERF_PANEL, ASPECT_RATIO, VIEWMODEL, PERSPECTIVE, HURT_CAM, CLEAR_WATER, FAST_CHEST, HIT_SOUNDS,
            SWING_ANIMATIONS, TOTEM_POP, HIT_BUBBLES, HIT_MARKER, DAMAGE_NUMBERS, COLOR_SATURATION, MOTION_BLUR,
            KILL_EFFECTS, TARGET_ESP, JUMP_CIRCLES, TRAILS, CHINA_HAT, AURA, TRAJECTORIES, AMBIENCE, GLINT_COLOR);
}
