/*
 * Edits per-unit economy settings for the deployable unit catalog: an explicit base cost, a
 * tactical role override and a pursuit flag for each unit. The constructor loads the three
 * HiveConfig lists into local maps and sets, then builds one row per registered catalog id.
 * m_7856_ sizes the panel and creates a fixed set of slot widgets, and refreshSlotWidgets binds
 * them to the rows of the current search page. Edits change only the in-memory collections, and
 * saveAndClose writes all three lists back through ForgeConfigUpdates only when no cost box holds
 * invalid text.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.ForgeConfigUpdates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Unit economy configuration. Rows come from the deployable unit catalog, filtered by a search query and split
 * into pages sized to the screen height. Base-cost, tactical role and pursuit exceptions are saved only by the
 * explicit Save action.
 */
public final class UnitEconomyConfigScreen extends Screen {
    private static final int PANEL_MAX_WIDTH = 900;
    private static final int PANEL_MARGIN = 16;
    private static final int MIN_ROWS_PER_PAGE = 4;
    private static final int MAX_ROWS_PER_PAGE = 18;
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_START_Y = 72;

    private static final int WORLD_TINT = 0x380A100A;
    private static final int ROW_SHADE = 0x28000000;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFA0A0A0;
    private static final int TEXT_ROLE = 0xFFD0D0D0;
    private static final int TEXT_MUTED = 0xFF808080;
    private static final int TEXT_WARNING = 0xFFE0A040;
    private static final int TEXT_ERROR = 0xFFFF7777;

    private final Screen parent;
    /**
     * Explicit base costs keyed by entity id, kept sorted so serializedBaseCosts writes them in id
     * order; a unit missing here uses HiveConfig.DEFAULT_UNIT_BASE_COST.
     */
    private final TreeMap<String, Integer> baseCosts = new TreeMap<>();
    /**
     * Explicit role overrides only; a unit with no entry shows the resolver's effective role.
     */
    private final TreeMap<String, UnitTacticalRole> tacticalRoleOverrides = new TreeMap<>();
    /**
     * Ids whose pursuit flag is set; a unit is on exactly when its id is in this set.
     */
    private final TreeSet<String> pursuitIds = new TreeSet<>();
    private final TreeSet<String> configuredEntityIds = new TreeSet<>();
    /**
     * Ids whose cost box currently holds text that parsePositiveCost rejects; while it is
     * non-empty, saveAndClose refuses to save.
     */
    private final Set<String> invalidCostIds = new HashSet<>();

    /**
     * All catalog rows in id order; filteredRows is the subset matching searchQuery, and page
     * indexes into filteredRows.
     */
    private List<UnitRow> rows = List.of();
    private List<UnitRow> filteredRows = List.of();
    private final List<EditBox> costEditors = new ArrayList<>();
    private final List<Button> roleButtons = new ArrayList<>();
    private final List<Button> pursuitButtons = new ArrayList<>();
    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private String searchQuery = "";
    private int page;
    private int panelLeft;
    private int panelWidth;
    private int rowsPerPage = MIN_ROWS_PER_PAGE;
    /**
     * Set by refreshSlotWidgets so that onCostChanged ignores the text it writes into the cost
     * editors.
     */
    private boolean refreshingSlots;
    /**
     * Message drawn near the bottom of the panel, and only when its text is not blank.
     */
    private Component status = Component.m_237119_();

    public UnitEconomyConfigScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.unit_economy.title"));
        this.parent = parent;
        // Values must be loaded before rows are built and filtered, since the refresh reads them
        // when it fills the boxes.
        loadConfiguredValues();
        rebuildRows();
        applySearch();
    }

    @Override
    protected void m_7856_() {
        // Example: with f_96543_ of 1000, panelWidth = min(900, max(320, 968)) = 900 and panelLeft
        // = (1000 - 900) / 2 = 50.
        panelWidth = Math.min(PANEL_MAX_WIDTH, Math.max(320, f_96543_ - PANEL_MARGIN * 2));
        panelLeft = (f_96543_ - panelWidth) / 2;
        // 68 pixels are reserved below the rows for the status line and the bottom buttons; with
        // f_96544_ of 480, (480 - 72 - 68) / 34 = 10 rows, then clamped to 4..18.
        int availableRows = (f_96544_ - ROW_START_Y - 68) / ROW_HEIGHT;
        rowsPerPage = Math.max(MIN_ROWS_PER_PAGE, Math.min(MAX_ROWS_PER_PAGE, Math.max(1, availableRows)));
        // rowsPerPage may have changed, so the search is reapplied to clamp page before any widget
        // reads it.
        applySearch();

        int searchWidth = Math.min(320, Math.max(120, panelWidth - 90));
        searchBox = new EditBox(f_96547_, panelLeft, 27, searchWidth, 20,
                Component.m_237115_("spore_ai.unit_economy.search"));
        searchBox.m_94199_(128);
        searchBox.m_94144_(searchQuery);
        // A new query can shrink the result list, so paging restarts at page 0 before the slots
        // are rebound.
        searchBox.m_94151_(value -> {
            searchQuery = value == null ? "" : value;
            page = 0;
            applySearch();
            refreshSlotWidgets();
        });
        m_142416_(searchBox);

        int panelRight = panelLeft + panelWidth;
        previousButton = m_142416_(Button.m_253074_(Component.m_237113_("‹"), b -> {
            if (page > 0) {
                page--;
                refreshSlotWidgets();
            }
        }).m_252987_(panelRight - 64, 27, 30, 20).m_253136_());
        nextButton = m_142416_(Button.m_253074_(Component.m_237113_("›"), b -> {
            if (page + 1 < pageCount()) {
                page++;
                refreshSlotWidgets();
            }
        }).m_252987_(panelRight - 30, 27, 30, 20).m_253136_());

        int costX = baseCostX();
        int roleX = tacticalRoleX();
        int pursuitX = pursuitX();
        int pursuitWidth = Math.max(54, panelRight - pursuitX);
        // This method can run again on the same instance, so old slot widgets are dropped and
        // exactly rowsPerPage new ones of each kind are made.
        costEditors.clear();
        roleButtons.clear();
        pursuitButtons.clear();
        for (int slot = 0; slot < rowsPerPage; slot++) {
            // Each slot's callbacks capture the slot index, not a row; the row is looked up
            // through visibleRow when the callback fires, so it follows paging and search.
            final int capturedSlot = slot;
            Button role = Button.m_253074_(
                    Component.m_237119_(),
                    b -> cycleTacticalRole(capturedSlot))
                    .m_252987_(roleX, rowY(slot) + 2, Math.max(70, costX - roleX - 8), 20)
                    .m_253136_();
            roleButtons.add(m_142416_(role));

            EditBox cost = new EditBox(f_96547_, costX, rowY(slot) + 3, Math.max(56, panelWidth * 9 / 100), 18,
                    Component.m_237115_("spore_ai.unit_economy.base_cost"));
            // At most 7 characters, so a typed cost cannot exceed 9999999 and cannot overflow
            // parseInt.
            cost.m_94199_(7);
            cost.m_94151_(value -> onCostChanged(capturedSlot, value));
            costEditors.add(m_142416_(cost));

            Button pursuit = Button.m_253074_(
                    CommonComponents.f_130654_,
                    b -> togglePursuit(capturedSlot))
                    .m_252987_(pursuitX, rowY(slot) + 2, pursuitWidth, 20)
                    .m_253136_();
            pursuitButtons.add(m_142416_(pursuit));
        }

        int bottom = f_96544_ - 28;
        m_142416_(Button.m_253074_(
                Component.m_237115_("spore_ai.configuration.Economy_Costs.button"),
                b -> openFullEconomySection())
                .m_252987_(panelLeft, bottom, Math.min(190, panelWidth / 3), 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.unit_economy.save"), b -> saveAndClose())
                .m_252987_(f_96543_ / 2 - 95, bottom, 90, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.unit_economy.cancel"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 5, bottom, 90, 20)
                .m_253136_());
        // Binds the new slot widgets to rows and sets which paging buttons are active.
        refreshSlotWidgets();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // When f_96541_.f_91073_ is present, a translucent tint is drawn instead of m_280273_.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            graphics.m_280509_(0, 0, f_96543_, f_96544_, WORLD_TINT);
        } else {
            m_280273_(graphics);
        }
        // Row shades are drawn before super.m_88315_ so that the widgets draw on top of them, and
        // labels are drawn last so that they stay visible.
        renderRowBackgrounds(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderForegroundText(graphics);
    }

    private void renderRowBackgrounds(GuiGraphics graphics) {
        for (int slot = 0; slot < rowsPerPage; slot++) {
            if (visibleRow(slot) == null) {
                continue;
            }
            int y = rowY(slot);
            graphics.m_280509_(panelLeft - 4, y - 3, panelLeft + panelWidth + 4, y + ROW_HEIGHT - 4, ROW_SHADE);
        }
    }

    private void renderForegroundText(GuiGraphics graphics) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 9, TEXT_PRIMARY);
        int entityX = entityX();
        int roleX = tacticalRoleX();
        int costX = baseCostX();
        int pursuitX = pursuitX();
        graphics.m_280614_(f_96547_, Component.m_237115_("spore_ai.unit_economy.entity_id"),
                entityX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("spore_ai.unit_economy.tactical_role"),
                roleX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("spore_ai.unit_economy.base_cost"),
                costX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("spore_ai.unit_economy.pursuit_allowed"),
                pursuitX, 55, TEXT_SECONDARY, false);

        for (int slot = 0; slot < rowsPerPage; slot++) {
            UnitRow row = visibleRow(slot);
            if (row == null) {
                continue;
            }
            int y = rowY(slot);
            graphics.m_280614_(f_96547_, row.displayName(), entityX, y, TEXT_PRIMARY, false);
            graphics.m_280056_(f_96547_, row.entityId(), entityX, y + 11, TEXT_SECONDARY, false);
            if (!row.registered()) {
                graphics.m_280614_(f_96547_, Component.m_237115_("spore_ai.unit_economy.unregistered"),
                        entityX, y + 22, TEXT_WARNING, false);
            }
            // Units without an explicit cost show the configured default under the empty cost box.
            if (!baseCosts.containsKey(row.entityId())) {
                graphics.m_280614_(f_96547_, Component.m_237110_(
                        "spore_ai.unit_economy.using_default", HiveConfig.DEFAULT_UNIT_BASE_COST.get()),
                        costX, y + 23, TEXT_MUTED, false);
            }
        }

        if (!status.getString().isBlank()) {
            graphics.m_280653_(f_96547_, status, panelLeft + panelWidth / 2,
                    f_96544_ - 42, TEXT_ERROR);
        }
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // Returns to the parent screen without writing anything, so unsaved edits are dropped;
            // saveAndClose also ends here after a successful save.
            f_96541_.m_91152_(parent);
        }
    }

    private int entityX() {
        return panelLeft;
    }

    private int tacticalRoleX() {
        // Columns are fixed percentages of the panel: with panelLeft 50 and panelWidth 900, role
        // starts at 374, cost at 635 and pursuit at 824.
        return panelLeft + panelWidth * 36 / 100;
    }

    private int baseCostX() {
        return panelLeft + panelWidth * 65 / 100;
    }

    private int pursuitX() {
        return panelLeft + panelWidth * 86 / 100;
    }

    private void loadConfiguredValues() {
        for (String raw : HiveConfig.UNIT_BASE_COSTS.get()) {
            if (raw == null) {
                continue;
            }
            // The last '=' splits id from cost, so "a:b=5" gives id "a:b" and cost 5; entries with
            // '=' first or last, an unparsable id or a cost that is not positive are skipped, and
            // a repeated id keeps its later value.
            int separator = raw.lastIndexOf('=');
            if (separator <= 0 || separator >= raw.length() - 1) {
                continue;
            }
            String entityId = normalizeEntityId(raw.substring(0, separator));
            Integer cost = parsePositiveCost(raw.substring(separator + 1));
            if (entityId != null && cost != null) {
                baseCosts.put(entityId, cost);
                configuredEntityIds.add(entityId);
            }
        }
        // Every normalizable id in the pursuit list is turned on, and duplicates collapse in the
        // set.
        for (String raw : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            String entityId = normalizeEntityId(raw);
            if (entityId == null) {
                continue;
            }
            pursuitIds.add(entityId);
            configuredEntityIds.add(entityId);
        }
        tacticalRoleOverrides.putAll(UnitTacticalRoleResolver.configuredOverrides(
                HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()));
    }

    private void rebuildRows() {
        // The TreeSet removes duplicate catalog ids, and only ids present in the entity registry
        // become rows.
        TreeSet<String> ids = new TreeSet<>(SporeUnitCatalog.deployableUnitIds());
        rows = ids.stream()
                .filter(this::isRegisteredEntity).map(this::createRow)
                .sorted(Comparator.comparing(UnitRow::entityId))
                .toList();
    }

    private boolean isRegisteredEntity(String entityId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        // An id that does not parse counts as unregistered rather than throwing.
        return id != null && BuiltInRegistries.f_256780_.m_7804_(id);
    }

    private UnitRow createRow(String entityId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        boolean registered = id != null && BuiltInRegistries.f_256780_.m_7804_(id);
        return new UnitRow(entityId, displayName(entityId, registered), registered);
    }

    /**
     * Label lookup falls back step by step: the entity type's translation, then a "spore_ai.unit."
     * alias keyed by id.m_135815_(), then the raw id.
     */
    private Component displayName(String entityId, boolean registered) {
        if (!registered) {
            return Component.m_237113_(entityId);
        }
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        if (id == null) {
            return Component.m_237113_(entityId);
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        String entityTranslationKey = type.m_20675_();
        if (I18n.m_118936_(entityTranslationKey)) {
            return Component.m_237113_(I18n.m_118938_(entityTranslationKey));
        }
        String aliasKey = "spore_ai.unit." + id.m_135815_();
        return I18n.m_118936_(aliasKey)
                ? Component.m_237113_(I18n.m_118938_(aliasKey))
                : Component.m_237113_(entityId);
    }

    private Component tacticalRole(String entityId) {
        // Overrides are serialized on each call and resolved together with the id, so the label
        // reflects unsaved edits.
        UnitTacticalRole role = UnitTacticalRoleResolver.effectiveRole(
                entityId, UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
        String roleKey = "spore_ai.unit_economy.role." + role.name().toLowerCase(Locale.ROOT);
        return I18n.m_118936_(roleKey)
                ? Component.m_237115_(roleKey)
                : Component.m_237113_(role.name().replace('_', ' '));
    }

    private void applySearch() {
        filteredRows = rows.stream().filter(row -> matchesSearch(row, searchQuery)).toList();
        // Keeps page within range: 25 matches at 10 per page gives 3 pages, and narrowing to 5
        // matches pulls page 2 back to page 0.
        int maxPage = Math.max(0, pageCount() - 1);
        if (page > maxPage) {
            page = maxPage;
        }
    }

    private boolean matchesSearch(UnitRow row, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        // A blank query matches every row; otherwise the trimmed, lower-cased query is matched as
        // a substring of the id or the displayed name.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return row.entityId().toLowerCase(Locale.ROOT).contains(needle)
                || row.displayName().getString().toLowerCase(Locale.ROOT).contains(needle);
    }

    private void refreshSlotWidgets() {
        // Before m_7856_ has built the slot widgets, or while their counts differ from
        // rowsPerPage, there is nothing to bind.
        if (costEditors.size() != rowsPerPage
                || roleButtons.size() != rowsPerPage
                || pursuitButtons.size() != rowsPerPage) {
            return;
        }
        // While this flag is set, text written into the cost editors by the refresh is not taken
        // as a user edit, so showing a row never changes its stored cost. Every box then shows a
        // stored valid cost, so no row is left flagged invalid.
        invalidCostIds.clear();
        refreshingSlots = true;
        try {
            for (int slot = 0; slot < rowsPerPage; slot++) {
                UnitRow row = visibleRow(slot);
                EditBox cost = costEditors.get(slot);
                Button role = roleButtons.get(slot);
                Button pursuit = pursuitButtons.get(slot);
                boolean visible = row != null;
                cost.f_93624_ = visible;
                cost.f_93623_ = visible;
                role.f_93624_ = visible;
                role.f_93623_ = visible;
                pursuit.f_93624_ = visible;
                pursuit.f_93623_ = visible;
                // Hidden slots are cleared and disabled so that their callbacks, which also return
                // early on a null row, cannot act on a stale row.
                if (!visible) {
                    cost.m_94144_("");
                    role.m_93666_(Component.m_237119_());
                    pursuit.m_93666_(CommonComponents.f_130654_);
                } else {
                    Integer explicit = baseCosts.get(row.entityId());
                    // An empty box means "use the default"; only an explicit cost is written into
                    // it.
                    cost.m_94144_(explicit == null ? "" : Integer.toString(explicit));
                    role.m_93666_(tacticalRole(row.entityId()));
                    pursuit.m_93666_(pursuitIds.contains(row.entityId())
                            ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
                }
            }
        } finally {
            refreshingSlots = false;
        }
        if (previousButton != null) {
            // Paging buttons are enabled only when a neighbouring page exists.
            previousButton.f_93623_ = page > 0;
        }
        if (nextButton != null) {
            nextButton.f_93623_ = page + 1 < pageCount();
        }
    }

    private void onCostChanged(int slot, String raw) {
        if (refreshingSlots) {
            return;
        }
        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }
        String value = raw == null ? "" : raw.trim();
        // Clearing the box removes the explicit cost, so the unit falls back to the default cost
        // on save.
        if (value.isEmpty()) {
            baseCosts.remove(row.entityId());
            invalidCostIds.remove(row.entityId());
            status = Component.m_237119_();
            return;
        }

        // "12" is stored as 12, while "0", "-3" or "abc" mark the row invalid without changing its
        // stored cost.
        Integer parsed = parsePositiveCost(value);
        if (parsed == null) {
            invalidCostIds.add(row.entityId());
            status = Component.m_237115_("spore_ai.unit_economy.invalid_cost");
            return;
        }
        baseCosts.put(row.entityId(), parsed);
        configuredEntityIds.add(row.entityId());
        invalidCostIds.remove(row.entityId());
        status = Component.m_237119_();
    }

    private void togglePursuit(int slot) {
        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }
        // Set.add returns false when the id is already present, so a single click turns the flag
        // on or off.
        if (!pursuitIds.add(row.entityId())) {
            pursuitIds.remove(row.entityId());
        }
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    private void cycleTacticalRole(int slot) {
        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }
        UnitTacticalRole explicit = tacticalRoleOverrides.get(row.entityId());
        // Without an override, the cycle starts from the resolver's role computed with no
        // overrides; with three roles and a default of ordinal 0, clicks go none, 1, 2, none.
        UnitTacticalRole current = explicit != null
                ? explicit
                : UnitTacticalRoleResolver.effectiveRole(row.entityId(), List.of());
        UnitTacticalRole[] roles = UnitTacticalRole.values();
        // After the last role an explicit override falls back to the resolver's default
        if (explicit != null && current.ordinal() == roles.length - 1) {
            tacticalRoleOverrides.remove(row.entityId());
        } else {
            tacticalRoleOverrides.put(row.entityId(), roles[(current.ordinal() + 1) % roles.length]);
        }
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    private List<String> serializedBaseCosts() {
        // Produces the same "id=cost" form that loadConfiguredValues parses.
        return baseCosts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList();
    }

    private void saveAndClose() {
        // Any row still holding unparsable cost text blocks the save and restores the error
        // message.
        if (!invalidCostIds.isEmpty()) {
            status = Component.m_237115_("spore_ai.unit_economy.invalid_cost");
            return;
        }
        try {
            // All three lists are set inside one ForgeConfigUpdates.save call.
            ForgeConfigUpdates.save(HiveConfig.SPEC, () -> {
                HiveConfig.UNIT_BASE_COSTS.set(serializedBaseCosts());
                HiveConfig.PROTO_PURSUIT_UNITS.set(new ArrayList<>(pursuitIds));
                HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.set(
                        UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
            });
        } catch (RuntimeException failure) {
            status = Component.m_237115_("spore_ai.text.a5fc967ed68c");
            return;
        }
        m_7379_();
    }

    private void openFullEconomySection() {
        if (f_96541_ == null) {
            return;
        }
        // This screen is passed as the new screen's parent, and its edits remain in this instance
        // while the section screen is shown.
        f_96541_.m_91152_(new AIConfigurationSectionScreen(this, "Economy_Costs", true));
    }

    private UnitRow visibleRow(int slot) {
        // Example: page 2, 10 rows per page, slot 3 gives index 23, and slots past the end of
        // filteredRows return null.
        int index = page * rowsPerPage + slot;
        return index >= 0 && index < filteredRows.size() ? filteredRows.get(index) : null;
    }

    private int pageCount() {
        // Ceiling division with a minimum of 1: 0 matches gives 1 page, and 21 matches at 10 per
        // page gives 3.
        return Math.max(1, (filteredRows.size() + rowsPerPage - 1) / rowsPerPage);
    }

    private static int rowY(int slot) {
        // Example: slot 2 sits at 72 + 2 * 34 = 140.
        return ROW_START_Y + slot * ROW_HEIGHT;
    }

    /**
     * Returns null for null, non-numeric, out-of-int-range, zero or negative input, so callers
     * treat only values of 1 or more as costs.
     */
    private static Integer parsePositiveCost(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String normalizeEntityId(String raw) {
        if (raw == null) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(raw.trim().toLowerCase(Locale.ROOT));
        // Ids are trimmed and lower-cased before parsing and then passed through the catalog's
        // canonical form, so differently written forms of one id map to the same key.
        return id == null ? null : SporeUnitCatalog.canonicalizeId(id.toString());
    }

    private record UnitRow(String entityId, Component displayName, boolean registered) {
    }
}
