/*
 * Client screen that shows which provider profile and request profile a single Mind uses and lets
 * the user change them. It exchanges request, set and result payloads with the server through
 * PacketDistributor and reads replies from SporeaiClient.ClientData. initForm builds the buttons,
 * shows any cached snapshot and asks the server for a fresh one; m_86600_ then polls ClientData
 * for a result payload and for a new snapshot object. Each applied snapshot resets the selected
 * ids, the choice lists and the revision. The State field decides, through updateButtonState,
 * which buttons are enabled, and a save carries the revision it was based on so a STALE_REVISION
 * reply can trigger a refetch.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Compact Mind-scoped AI provider/request profile entry. */
public final class MindAIProfileScreen extends MindResponsiveFormScreen {
	/**
	 * LOADING lasts until a new snapshot is applied, READY_* follows from the snapshot's archived
	 * and editable flags, SAVING covers the span from a save to the next snapshot, STALE follows a
	 * revision conflict, and ERROR covers a blank uuid or a failed result; only READY_EDITABLE
	 * allows cycling, managing or saving.
	 */
	private enum State { LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, ERROR }

	private final String mindUuid;
	private final String fallbackMindName;
	private State state = State.LOADING;
	/**
	 * currentSnapshot is the baseline for isDirty, the labels and the notices; observedSnapshot is
	 * compared by reference in m_86600_ so that the same object is not reapplied on every poll,
	 * which would wipe unsaved selections. applySnapshot always sets both together.
	 */
	private MindAIProfilePayloads.SyncMindAIProfilePayload currentSnapshot;
	private MindAIProfilePayloads.SyncMindAIProfilePayload observedSnapshot;
	private List<ProfileChoice> providerChoices = List.of();
	private List<ProfileChoice> requestChoices = List.of();
	/**
	 * An empty id matches the first entry that providerChoices and requestChoices always insert,
	 * so a blank selection still resolves to a label.
	 */
	private String selectedProviderProfileId = "";
	private String selectedRequestProfileId = "";
	private long expectedRevision = 0L;
	private String statusMessage = Component.m_237115_("spore_ai.text.83072419136f").getString();
	/**
	 * noticeScroll is the offset into the notice panel and noticeHeight is the content height
	 * measured by the last renderForm; onFormScroll clamps against that stored height.
	 */
	private int noticeScroll;
	private int noticeHeight;
	private ProfileButton providerButton, requestButton, manageButton, saveButton, reloadButton, backButton;

	/**
	 * A null uuid becomes "" so later equals and isBlank calls cannot throw; a blank uuid then
	 * puts the screen in ERROR without sending a request. The fallback name is shown until a
	 * snapshot supplies a non-blank mindName.
	 */
	public MindAIProfileScreen(String mindUuid, String mindName) {
		super(Component.m_237115_("spore_ai.text.46d98ce7d08d"));
		this.mindUuid = mindUuid == null ? "" : mindUuid;
		this.fallbackMindName = mindName == null || mindName.isBlank() ? Component.m_237115_("spore_ai.text.ac498cfc20c7").getString() : mindName;
	}

	@Override protected int formWidth() { return 396; }
	@Override protected int formHeight() { return 356; }

	/**
	 * x = width/2 - 190 centres the 380-wide panel, and y never goes above 6 so the top stays on
	 * screen in short windows; renderForm and onFormScroll recompute the same origin and must stay
	 * in step with it.
	 */
	@Override protected void initForm() {
		int x = f_96543_ / 2 - 190;
		int y = Math.max(6, f_96544_ / 2 - 165);
		// Both selector buttons step forward by one per click and wrap, so every choice is
		// reachable from a single button.
		providerButton = m_142416_(new ProfileButton(x + 26, y + 96, 328, 22, Component.m_237115_("spore_ai.text.42ddcf9d0bbe"), () -> cycleProvider(1), false));
		requestButton = m_142416_(new ProfileButton(x + 26, y + 130, 328, 22, Component.m_237115_("spore_ai.text.85f15954d29a"), () -> cycleRequest(1), false));
		manageButton = m_142416_(new ProfileButton(x + 26, y + 226, 156, 22, Component.m_237115_("spore_ai.tokens.manage_profiles"), this::openProviderManager, false));
		// No field keeps this button, so updateButtonState never disables it; the token screen
		// gets this screen as its parent.
		m_142416_(new ProfileButton(x + 198, y + 226, 156, 22, Component.m_237115_("spore_ai.tokens.title"), () -> Minecraft.m_91087_().m_91152_(new TokenUsageScreen(this, mindUuid)), false));
		saveButton = m_142416_(new ProfileButton(x + 26, y + 260, 154, 24, Component.m_237115_("spore_ai.text.7d3a3c2b00ff"), this::saveSelection, true));
		reloadButton = m_142416_(new ProfileButton(x + 190, y + 260, 76, 24, Component.m_237115_("spore_ai.text.aee887434131"), this::reloadSnapshot, false));
		backButton = m_142416_(new ProfileButton(x + 276, y + 260, 78, 24, Component.m_237115_("spore_ai.text.572cf45ba436"), this::m_7379_, false));
		// Dropping any leftover result first keeps an earlier save reply from being handled as if
		// it belonged to this screen.
		SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
		MindAIProfilePayloads.SyncMindAIProfilePayload cached = SporeaiClient.ClientData.mindAIProfile(mindUuid);
		if (cached != null) applySnapshot(cached);
		// This runs after the cached snapshot is applied and resets state to LOADING, so cached
		// values are visible but editing stays locked until ClientData holds a different snapshot
		// object.
		requestSnapshot(false);
		updateButtonState();
	}

	/**
	 * The result is handled before the snapshot check so that a success (state SAVING) is in place
	 * when the updated snapshot is applied, letting applySnapshot pick the saved message. On STALE
	 * the snapshot check is left to a later call, after the refetch sent by handleServerResult.
	 */
	@Override public void m_86600_() {
		MindAIProfilePayloads.MindAIProfileResultPayload result = SporeaiClient.ClientData.mindAIProfileResult(mindUuid);
		if (result != null) {
			handleServerResult(result);
			// Clearing after handling means each result payload is acted on once.
			SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
			if (state == State.STALE) {
				updateButtonState();
				return;
			}
		}
		MindAIProfilePayloads.SyncMindAIProfilePayload snapshot = SporeaiClient.ClientData.mindAIProfile(mindUuid);
		// Reference inequality rather than equals: a snapshot is reapplied only when ClientData
		// has replaced the object.
		if (snapshot != null && snapshot != observedSnapshot) applySnapshot(snapshot);
		updateButtonState();
	}

	/**
	 * A blank uuid sets ERROR and sends nothing. With preserveStaleState false the state and
	 * message reset to LOADING before the request goes out; with true they are left as they are.
	 */
	private void requestSnapshot(boolean preserveStaleState) {
		if (mindUuid.isBlank()) { state = State.ERROR; statusMessage = Component.m_237115_("spore_ai.text.46e716258706").getString(); return; }
		if (!preserveStaleState) { state = State.LOADING; statusMessage = Component.m_237115_("spore_ai.text.83072419136f").getString(); }
		PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
	}

	private void reloadSnapshot() { requestSnapshot(false); }

	private void openProviderManager() {
		Minecraft.m_91087_().m_91152_(new MindAIProviderProfileEditorScreen(this));
	}

	/**
	 * Snapshots for other Minds are ignored. Both selections are overwritten from the snapshot, so
	 * unsaved choices are lost on each apply. oldState is captured first to pick the message:
	 * after a save SAVING becomes READY_EDITABLE with one message, after a refetch STALE leads to
	 * another, and LOADING to the default. Archived takes precedence over not editable when
	 * choosing the read-only message.
	 */
	private void applySnapshot(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
		if (snapshot == null || !mindUuid.equals(snapshot.mindUuid())) return;
		State oldState = state;
		observedSnapshot = snapshot;
		currentSnapshot = snapshot;
		expectedRevision = snapshot.revision();
		selectedProviderProfileId = snapshot.providerProfileId();
		selectedRequestProfileId = snapshot.requestProfileId();
		providerChoices = providerChoices(snapshot);
		requestChoices = requestChoices(snapshot);
		if (snapshot.archived() || !snapshot.editable()) {
			state = State.READY_READ_ONLY;
			statusMessage = snapshot.archived() ? Component.m_237115_("spore_ai.text.ae2724890620").getString() : Component.m_237115_("spore_ai.text.347d83f5c825").getString();
		} else {
			state = State.READY_EDITABLE;
			statusMessage = oldState == State.SAVING ? Component.m_237115_("spore_ai.text.e05ddf992cc5").getString() : oldState == State.STALE ? Component.m_237115_("spore_ai.text.8a193d2f76b5").getString() : Component.m_237115_("spore_ai.text.c6b8dc7d3bce").getString();
		}
	}

	/**
	 * The guard allows one save at a time, since the state becomes SAVING and fails the check
	 * until a snapshot arrives. The revision sent is the one the current selection was based on,
	 * and the old result is cleared so that only a reply arriving after this send is read.
	 */
	private void saveSelection() {
		if (state != State.READY_EDITABLE || currentSnapshot == null) return;
		state = State.SAVING;
		statusMessage = Component.m_237115_("spore_ai.text.6bdb4435095e").getString();
		expectedRevision = currentSnapshot.revision();
		SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
		PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(mindUuid, selectedProviderProfileId, selectedRequestProfileId, expectedRevision));
		updateButtonState();
	}

	/**
	 * Success keeps SAVING instead of returning to READY, so editing stays locked until the
	 * updated snapshot is applied. STALE_REVISION sends the request directly rather than through
	 * requestSnapshot(false), so STALE and its message survive until the new snapshot replaces
	 * them. Any other code ends in ERROR; unknown codes are appended raw to a generic message.
	 */
	private void handleServerResult(MindAIProfilePayloads.MindAIProfileResultPayload result) {
		if (result == null || !mindUuid.equals(result.mindUuid())) return;
		if (result.success()) { state = State.SAVING; statusMessage = Component.m_237115_("spore_ai.text.0fc52864b707").getString(); return; }
		if ("STALE_REVISION".equals(result.reasonCode())) {
			state = State.STALE;
			statusMessage = Component.m_237115_("spore_ai.text.ba4ef6a17bf1").getString();
			PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
			return;
		}
		state = State.ERROR;
		statusMessage = switch (result.reasonCode()) {
			case "NO_PERMISSION" -> Component.m_237115_("spore_ai.text.a6cf028c1c44").getString();
			case "ARCHIVED_MIND" -> Component.m_237115_("spore_ai.text.e6026a91b385").getString();
			case "PROFILE_NOT_FOUND" -> Component.m_237115_("spore_ai.text.531214585644").getString();
			case "MIND_NOT_FOUND" -> Component.m_237115_("spore_ai.text.34c19dade44a").getString();
			default -> Component.m_237115_("spore_ai.text.6ade7baf8737").getString() + result.reasonCode();
		};
	}

	/**
	 * Example with choices ["", a, b] and "b" selected: index 2, floorMod(3, 3) = 0, so the
	 * selection wraps to "". An id not in the list counts as index 0, and floorMod keeps a
	 * negative direction in range, e.g. index 0 with -1 gives size - 1. A size of 1 or less means
	 * only the empty entry exists, so there is nothing to cycle.
	 */
	private void cycleProvider(int direction) {
		if (state != State.READY_EDITABLE || providerChoices.size() <= 1) return;
		int index = indexOf(providerChoices, selectedProviderProfileId);
		if (index < 0) index = 0;
		index = Math.floorMod(index + direction, providerChoices.size());
		selectedProviderProfileId = providerChoices.get(index).profileId();
		updateButtonState();
	}

	/**
	 * Same stepping and wrapping as cycleProvider, applied to the request list.
	 */
	private void cycleRequest(int direction) {
		if (state != State.READY_EDITABLE || requestChoices.size() <= 1) return;
		int index = indexOf(requestChoices, selectedRequestProfileId);
		if (index < 0) index = 0;
		index = Math.floorMod(index + direction, requestChoices.size());
		selectedRequestProfileId = requestChoices.get(index).profileId();
		updateButtonState();
	}

	/**
	 * Enabled flags and button labels are only recomputed here, so every state or selection change
	 * must be followed by a call; the null checks let it run before initForm has created the
	 * buttons. Reload is disabled only while SAVING, and back is always enabled.
	 */
	private void updateButtonState() {
		boolean editable = state == State.READY_EDITABLE;
		if (providerButton != null) { providerButton.f_93623_ = editable && providerChoices.size() > 1; providerButton.m_93666_(Component.m_237110_("spore_ai.text.226ca9448f9b", providerLabel())); }
		if (requestButton != null) { requestButton.f_93623_ = editable && requestChoices.size() > 1; requestButton.m_93666_(Component.m_237110_("spore_ai.text.48d337edb1ce", requestLabel())); }
		if (manageButton != null) manageButton.f_93623_ = editable;
		if (saveButton != null) saveButton.f_93623_ = editable && isDirty();
		if (reloadButton != null) reloadButton.f_93623_ = state != State.SAVING;
		if (backButton != null) backButton.f_93623_ = true;
	}

	/**
	 * The selection is compared with the last applied snapshot; with no snapshot this is false,
	 * which keeps save disabled.
	 */
	private boolean isDirty() { return currentSnapshot != null && (!selectedProviderProfileId.equals(currentSnapshot.providerProfileId()) || !selectedRequestProfileId.equals(currentSnapshot.requestProfileId())); }

	/**
	 * Order is the empty entry, then the server's options in order, then the Mind's current id if
	 * the options lack it, so the current choice always resolves: options [a, b] with current c
	 * give ["", a, b, c]. A blank display name falls back to the id.
	 */
	private List<ProfileChoice> providerChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
		List<ProfileChoice> out = new ArrayList<>();
		out.add(new ProfileChoice("", Component.m_237115_("spore_ai.text.2325a4fd6ee2").getString(), ""));
		for (MindAIProfilePayloads.ProviderOption option : snapshot.providerOptions()) out.add(new ProfileChoice(option.profileId(), option.displayName().isBlank() ? option.profileId() : option.displayName(), option.publicModelName()));
		if (!snapshot.providerProfileId().isBlank() && indexOf(out, snapshot.providerProfileId()) < 0) out.add(new ProfileChoice(snapshot.providerProfileId(), snapshot.providerDisplayName().isBlank() ? Component.m_237115_("spore_ai.text.8b59573aec55").getString() : snapshot.providerDisplayName(), snapshot.providerPublicModelName()));
		return List.copyOf(out);
	}

	/**
	 * The detail shows the max output tokens cap only when it is above zero; a cap of 0 leaves the
	 * detail blank and the label stands alone.
	 */
	private List<ProfileChoice> requestChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
		List<ProfileChoice> out = new ArrayList<>();
		out.add(new ProfileChoice("", Component.m_237115_("spore_ai.text.8aec725494de").getString(), ""));
		for (MindAIProfilePayloads.RequestOption option : snapshot.requestOptions()) out.add(new ProfileChoice(option.profileId(), option.displayName().isBlank() ? option.profileId() : option.displayName(), option.maxOutputTokensCap() > 0 ? Component.m_237115_("spore_ai.text.0c69edbc8283").getString() + option.maxOutputTokensCap() : ""));
		if (!snapshot.requestProfileId().isBlank() && indexOf(out, snapshot.requestProfileId()) < 0) out.add(new ProfileChoice(snapshot.requestProfileId(), snapshot.requestDisplayName().isBlank() ? Component.m_237115_("spore_ai.text.d041670da209").getString() : snapshot.requestDisplayName(), ""));
		return List.copyOf(out);
	}

	/**
	 * A matching choice gives "label · detail", or the label alone when the detail is blank. The
	 * snapshot fallbacks are reached only when the id is not in the list, such as before any
	 * snapshot, when the list is still empty.
	 */
	private String providerLabel() {
		ProfileChoice selected = choice(providerChoices, selectedProviderProfileId);
		if (selected != null) return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
		if (currentSnapshot == null) return Component.m_237115_("spore_ai.text.346ff60e6c7c").getString();
		if (!currentSnapshot.providerPublicModelName().isBlank()) return currentSnapshot.providerDisplayName() + " · " + currentSnapshot.providerPublicModelName();
		return currentSnapshot.providerDisplayName().isBlank() ? Component.m_237115_("spore_ai.text.2325a4fd6ee2").getString() : currentSnapshot.providerDisplayName();
	}

	private String requestLabel() {
		ProfileChoice selected = choice(requestChoices, selectedRequestProfileId);
		if (selected != null) return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
		if (currentSnapshot == null) return Component.m_237115_("spore_ai.text.346ff60e6c7c").getString();
		return currentSnapshot.requestDisplayName().isBlank() ? Component.m_237115_("spore_ai.text.8aec725494de").getString() : currentSnapshot.requestDisplayName();
	}

	/**
	 * It reflects the current, possibly unsaved selection: no snapshot, then archived (two texts
	 * depending on whether both provider name and model are blank), then an empty provider
	 * selection, else the default text.
	 */
	private String modeNotice() {
		if (currentSnapshot == null) return Component.m_237115_("spore_ai.text.e077208e4d54").getString();
		if (currentSnapshot.archived()) return currentSnapshot.providerDisplayName().isBlank() && currentSnapshot.providerPublicModelName().isBlank() ? Component.m_237115_("spore_ai.text.f0c6a825ce0b").getString() : Component.m_237115_("spore_ai.text.d7113f175f94").getString();
		if (selectedProviderProfileId.isBlank()) return Component.m_237115_("spore_ai.text.9f2293660f9a").getString();
		return Component.m_237115_("spore_ai.text.dc78cd3032ba").getString();
	}

	private String lifecycleNoticePrimary() {
		return Component.m_237115_("spore_ai.text.64dadbc8664f").getString();
	}

	private String lifecycleNoticePermanent() {
		return Component.m_237115_("spore_ai.text.6fb0d6b1b8ad").getString();
	}

	/**
	 * A size of 1 or less means the server offered no provider options and the Mind has no current
	 * provider id, since a non-blank id is always appended.
	 */
	private String profileAvailabilityNotice() {
		if (currentSnapshot == null) return "";
		if (providerChoices.size() <= 1) return Component.m_237115_("spore_ai.text.829a8fe768fc").getString();
		return Component.m_237115_("spore_ai.text.bdda8e328767").getString();
	}

	private String compact(String text) { return Minecraft.m_91087_().f_91062_.m_92834_(text == null ? "" : text, 336); }
	/**
	 * Linear search returning the first match; a null id returns -1 rather than throwing.
	 */
	private static int indexOf(List<ProfileChoice> choices, String profileId) { if (profileId == null) return -1; for (int i = 0; i < choices.size(); i++) if (profileId.equals(choices.get(i).profileId())) return i; return -1; }
	private static ProfileChoice choice(List<ProfileChoice> choices, String profileId) { int i = indexOf(choices, profileId); return i < 0 ? null : choices.get(i); }

	@Override public void m_280273_(GuiGraphics guiGraphics) {}

	/**
	 * The notice panel at x+26, y+160, 328 wide and 58 high must match the hit test in
	 * onFormScroll. The status line uses a different colour for ERROR and STALE than for every
	 * other state.
	 */
	@Override protected void renderForm(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		int x = f_96543_ / 2 - 190;
		int y = Math.max(6, f_96544_ / 2 - 165);
		int panelRight = x + 380;
		int panelBottom = y + 340;
		guiGraphics.m_280509_(x, y, panelRight, panelBottom, -535554286);
		guiGraphics.m_280509_(x, y, panelRight, y + 3, -7586514);
		guiGraphics.m_280509_(x, panelBottom - 3, panelRight, panelBottom, -11774930);
		guiGraphics.m_280509_(x + 14, y + 46, panelRight - 14, y + 218, -1239080678);
		MindFormText.wrapped(guiGraphics, f_96547_, f_96539_, x + 26, y + 12, 328, 10, -1582920, true, mouseX, mouseY);
		String name = currentSnapshot == null || currentSnapshot.mindName().isBlank() ? fallbackMindName : currentSnapshot.mindName();
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237113_(name + "  ·  #" + shortUuid()), x + 26, y + 28, 328, 18, -2520205, true, mouseX, mouseY);
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237110_("spore_ai.text.8e7752dc078a", stateText()), x + 26, y + 54, 328, 10, -4209265, false, mouseX, mouseY);
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237110_("spore_ai.text.8cf88448fd6b", permissionText()), x + 26, y + 70, 208, 20, -6445702, false, mouseX, mouseY);
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237110_("spore_ai.text.f1ce292813cf", currentSnapshot == null ? "-" : currentSnapshot.revision()), x + 246, y + 70, 108, 20, -6445702, false, mouseX, mouseY);

		// The colour of the first notice depends on whether the provider selection is empty,
		// matching the branch in modeNotice.
		List<MindFormText.Block> notices = List.of(
			new MindFormText.Block(Component.m_237113_(modeNotice()), selectedProviderProfileId.isBlank() ? -4673898 : -2055820),
			new MindFormText.Block(Component.m_237113_(profileAvailabilityNotice()), -3040378),
			new MindFormText.Block(Component.m_237113_(lifecycleNoticePrimary()), -7366544),
			new MindFormText.Block(Component.m_237113_(lifecycleNoticePermanent()), -3040378));
		noticeHeight = MindFormText.panel(guiGraphics, f_96547_, notices, x + 26, y + 160, 328, 58, noticeScroll);
		// Clamping after drawing keeps the offset valid when the notices shrink, for example after
		// a snapshot changes their text.
		noticeScroll = MindTextViewport.scroll(noticeScroll, noticeHeight, 58);
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237113_(statusMessage), x + 26, y + 292, 328, 18, state == State.ERROR || state == State.STALE ? -1865096 : -4673898, true, mouseX, mouseY);
		MindFormText.wrapped(guiGraphics, f_96547_, Component.m_237115_("spore_ai.text.420a58aef638"), x + 26, y + 314, 328, 20, -6445702, true, mouseX, mouseY);
		renderFormWidgets(guiGraphics, mouseX, mouseY, partialTick);
	}

	/**
	 * The hit test mirrors the notice panel rectangle, and a zero scrollY is ignored. Example:
	 * scrollY = 1 gives signum 1, so the offset drops by 9 * 3 = 27 before clamping; scrollY = -2
	 * still moves only 27, in the other direction.
	 */
	@Override protected boolean onFormScroll(double mouseX, double mouseY, double scrollX, double scrollY) {
		int x = f_96543_ / 2 - 190;
		int y = Math.max(6, f_96544_ / 2 - 165);
		if (mouseX < x + 26 || mouseX >= x + 354 || mouseY < y + 160 || mouseY >= y + 218 || scrollY == 0.0D) return false;
		// Scroll three lines of text per wheel step.
		noticeScroll = MindTextViewport.scroll(noticeScroll - (int)Math.signum(scrollY) * 9 * 3, noticeHeight, 58);
		return true;
	}
	private String stateText() {
		return switch (state) {
			case LOADING -> Component.m_237115_("spore_ai.text.465c03b272ea").getString();
			case READY_READ_ONLY -> Component.m_237115_("spore_ai.text.3b5ec3533b0e").getString();
			case READY_EDITABLE -> Component.m_237115_("spore_ai.text.f558463f1f3f").getString();
			case SAVING -> Component.m_237115_("spore_ai.text.a1a1720d3eb5").getString();
			case STALE -> Component.m_237115_("spore_ai.text.3264f267f8d5").getString();
			case ERROR -> Component.m_237115_("spore_ai.text.0bc1fb72ae1b").getString();
		};
	}
	/**
	 * Before any snapshot the loading text is reused; unknown permission modes fall back to a
	 * default text rather than failing.
	 */
	private String permissionText() {
		if (currentSnapshot == null) return Component.m_237115_("spore_ai.text.465c03b272ea").getString();
		return switch (currentSnapshot.permissionMode()) {
			case "OP_ONLY" -> Component.m_237115_("spore_ai.text.7f0dd12bee02").getString();
			case "GLOBAL_ALLOWLIST" -> Component.m_237115_("spore_ai.text.0852550e3664").getString();
			case "PER_MIND_ALLOWLIST" -> Component.m_237115_("spore_ai.text.c369b4d7301a").getString();
			default -> Component.m_237115_("spore_ai.text.a8d426bba18b").getString();
		};
	}
	/**
	 * Uuids of eight characters or fewer are shown whole; longer ones are cut to their first eight
	 * for the header.
	 */
	private String shortUuid() { return mindUuid.length() <= 8 ? mindUuid : mindUuid.substring(0, 8); }
	/**
	 * Leaving always opens a new MindMonitorScreen instead of returning to a stored parent; the
	 * back button also calls this.
	 */
	@Override public void m_7379_() { Minecraft.m_91087_().m_91152_(new MindMonitorScreen()); }
	@Override public boolean m_7043_() { return false; }

	/**
	 * profileId is "" for the default entry, and detail may be blank, in which case the labels
	 * show only the label.
	 */
	private record ProfileChoice(String profileId, String label, String detail) {}
	private static final class ProfileButton extends MindFormButton {
		private ProfileButton(int x, int y, int width, int height, Component message, Runnable action, boolean primary) { super(x, y, width, height, message, action, primary); }
	}
}
