/*
 * Drives a client form for viewing, exporting and importing one mind's text memory through a
 * request/reply exchange with the server. Each action goes through send, which records the request
 * id, marks the form busy and starts a 30-second timer; the tick method polls one reply at a time
 * and updates current, preview and status from it. Importing takes three steps in order: load a
 * local file into incoming, send a review to get a server preview, then apply through a confirm
 * screen, which commits with that preview's id. Changing the mode, the recent flag or the
 * selection clears the preview, so apply can only commit what was last previewed.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindMemoryScreen extends MindResponsiveFormScreen {
  private final Screen parent;
  private final UUID mind;
  private final String name;
  /**
   * Last state the server sent for this mind; null until the first fetch reply, and most import
   * actions stay disabled until it arrives.
   */
  private MindMemoryWire.State current;
  private MindMemoryArchive incoming;
  /**
   * Server-built result of the last review; non-null only together with previewRequest, and
   * cleared by invalidatePreview.
   */
  private MindMemoryArchive preview;
  private MindMemoryImportRules.Mode mode = MindMemoryImportRules.Mode.MERGE;
  private boolean recent, busy, exportNext;
  /**
   * request is the id of the latest send; previewRequest is set to it only when a preview reply
   * arrives, and apply needs it.
   */
  private UUID request, previewRequest;
  private long startedAt;
  private List<String> files = List.of();
  private List<String> candidates = List.of();
  /**
   * Positions in candidates chosen for import, not fact values; resetSelection selects every
   * position.
   */
  private final Set<Integer> selected = new HashSet<>();
  private int fileIndex, selectionIndex, scroll, contentHeight;
  /**
   * Translation key suffix that tr resolves, with statusArgs as its format arguments.
   */
  private String status = "loading";
  private Object[] statusArgs = new Object[0];
  private MindFormButton refresh, export, load, modeButton, recentButton, selectButton, review, apply, previous, next,
      fileButton;

  public MindMemoryScreen(Screen parent, UUID mind, String name) {
    super(tr("title"));
    this.parent = parent;
    this.mind = mind;
    this.name = name;
  }

  private static Component tr(String key, Object... args) {
    return Component.m_237110_("spore_ai.memory." + key, args);
  }

  @Override
  protected int formWidth() { return 520; }

  @Override
  protected int formHeight() { return 450; }

  private Path directory() {
    return Minecraft.m_91087_().f_91069_.toPath().resolve("sporeai/memories");
  }

  private MindFormButton button(int x, int y, int width, String key, Runnable action) {
    return m_142416_(new MindFormButton(x, y, width, 26, tr(key), action, false));
  }

  @Override
  protected void initForm() {
    refresh = button(24, 78, 110, "refresh", () -> fetch(false));
    export = button(144, 78, 110, "export", () -> fetch(true));
    button(264, 78, 110, "folder", () -> {
      try {
        Files.createDirectories(directory());
        Util.m_137581_().m_137644_(directory().toFile());
        refreshFiles();
      } catch (Exception error) { error("io"); }
    });
    button(384, 78, 110, "back", this::m_7379_);
    previous = button(24, 142, 30, "previous", () -> cycleFile(-1));
    fileButton = button(60, 142, 292, "no_files", () -> cycleFile(1));
    next = button(358, 142, 30, "next", () -> cycleFile(1));
    load = button(394, 142, 100, "load", this::loadFile);
    modeButton = button(24, 176, 230, "mode_merge", () -> {
      mode = mode == MindMemoryImportRules.Mode.MERGE ? MindMemoryImportRules.Mode.REPLACE
          : MindMemoryImportRules.Mode.MERGE;
      resetSelection();
    });
    recentButton = button(264, 176, 230, "recent_off", () -> {
      recent = !recent;
      invalidatePreview();
    });
    button(24, 366, 38, "previous", () -> cycleSelection(-1));
    selectButton = button(70, 366, 378, "no_memory", this::toggleSelection);
    button(456, 366, 38, "next", () -> cycleSelection(1));
    review = button(24, 402, 150, "review", this::review);
    apply = button(184, 402, 150, "apply", this::apply);
    button(344, 402, 150, "back", this::m_7379_);
    refreshFiles();
    fetch(false);
    updateButtons();
  }

  private void refreshFiles() {
    // If the directory now holds fewer files, the index would point past the end, so it goes back
    // to the first file.
    try { files = MindMemoryFiles.list(directory()); if (fileIndex >= files.size()) fileIndex = 0; }
    catch (Exception error) { files = List.of(); error("io"); }
  }

  private void cycleFile(int direction) {
    refreshFiles();
    // floorMod wraps in both directions: with 3 files, index 0 and direction -1 gives 2.
    if (!files.isEmpty()) fileIndex = Math.floorMod(fileIndex + direction, files.size());
  }

  /**
   * Operation 0 asks for the current state with an empty body; when toFile is set, the ready reply
   * is also written to disk.
   */
  private void fetch(boolean toFile) {
    exportNext = toFile;
    send(UUID.randomUUID(), 0, new byte[0]);
  }

  private void send(UUID id, int operation, byte[] data) {
    request = id;
    busy = true;
    startedAt = System.currentTimeMillis();
    status = "loading";
    statusArgs = new Object[0];
    try {
      MindMemoryPayloads.sendToServer(id, mind, operation, data);
    } catch (Exception error) {
      busy = false;
      error("io");
    }
  }

  private void error(String reason) {
    status = reason;
    statusArgs = new Object[0];
  }

  private void invalidatePreview() { preview = null; previewRequest = null; scroll = 0; }

  private void resetSelection() {
    invalidatePreview();
    selected.clear();
    selectionIndex = 0;
    // Candidates depend on both archives and on the mode, so they stay empty until both current
    // and incoming exist.
    candidates = current == null || incoming == null ? List.of()
        : MindMemoryImportRules.candidates(current.archive(), incoming, mode);
    for (int i = 0; i < candidates.size(); i++) selected.add(i);
  }

  private void loadFile() {
    if (files.isEmpty()) return;
    try {
      // Reading replaces incoming and reselects every candidate, so earlier toggles and any
      // preview are dropped.
      incoming = MindMemoryFiles.read(directory(), files.get(fileIndex));
      resetSelection();
      status = "loaded";
      statusArgs = new Object[]{files.get(fileIndex)};
    } catch (MindMemoryFailure error) { error(error.reason()); }
    catch (Exception error) { error("io"); }
  }

  private void cycleSelection(int step) {
    if (!candidates.isEmpty()) selectionIndex = Math.floorMod(selectionIndex + step, candidates.size());
  }

  private void toggleSelection() {
    if (candidates.isEmpty()) return;
    // remove returns false when the position was not selected, and in that case it is added
    // instead, so one click toggles it.
    if (!selected.remove(selectionIndex)) selected.add(selectionIndex);
    invalidatePreview();
  }

  /**
   * Sorts the positions so the review lists them in ascending order, whatever order the HashSet
   * iterates in.
   */
  private List<Integer> indexes() { return selected.stream().sorted().toList(); }

  private void review() {
    if (current == null || incoming == null) return;
    try {
      // The plan is built locally only so that a MindMemoryFailure is shown before anything is
      // sent; its result is not used.
      MindMemoryImportRules.plan(current.archive(), incoming, mode, recent, indexes(), current.capacity());
      preview = null;
      previewRequest = null;
      // Operation 1 requests a merge review and 2 a replace review; the archive's content stamp
      // goes along so the server can check the review against its live memory.
      send(UUID.randomUUID(), mode == MindMemoryImportRules.Mode.MERGE ? 1 : 2,
          MindMemoryWire.encodeReview(new MindMemoryWire.Review(incoming, recent, indexes(),
              current.archive().contentStamp())));
    } catch (MindMemoryFailure error) { error(error.reason()); }
  }

  private void apply() {
    // previewRequest is null until a preview reply arrives and is cleared by any later change, so
    // apply cannot confirm an outdated preview.
    if (busy || previewRequest == null) return;
    MindMemoryImportConsent consent = new MindMemoryImportConsent(previewRequest, mode);
    Minecraft.m_91087_().m_91152_(new MindMemoryImportConfirmScreen(this, name, mind, consent,
        () -> commitConfirmed(consent)));
  }

  // Runs after the confirm screen accepts; the consent re-checks the preview request, mode and busy state.
  private void commitConfirmed(MindMemoryImportConsent consent) {
    if (!consent.confirm(previewRequest, mode, busy)) return;
    // The commit reuses the preview's request id with an empty body, and the server checks that id
    // against the plan it stored.
    send(consent.previewId(), 3, new byte[0]);
  }

  @Override
  public void m_86600_() {
    super.m_86600_();
    MindMemoryWire.Reply reply = MindMemoryPayloads.poll();
    // Any reply ends the busy state and replaces the status, and the status arguments are reset
    // before each kind adds its own.
    if (reply != null) {
      busy = false;
      status = reply.message();
      statusArgs = new Object[0];
      // Kind 3 is a failure reply, so the preview is discarded and the status shows the reason.
      if (reply.kind() == 3) invalidatePreview();
      else if (reply.state() != null) {
        if (reply.kind() == 1) {
          preview = reply.state().archive();
          previewRequest = request;
          // For a preview, the status arguments are the fact count, the turn count and the skipped
          // hive-turn count.
          statusArgs = new Object[]{preview.longTerm().size(), preview.conversation().size(),
              reply.skippedHiveTurns()};
          scroll = 0;
        } else {
          // Kinds 0 and 2 carry fresh state, so the candidates are recomputed against it and the
          // selection starts over.
          current = reply.state();
          invalidatePreview();
          resetSelection();
          if (reply.kind() == 2) {
            // After an import has been applied, the loaded file no longer matters; clearing
            // incoming and resetting leaves the candidates empty.
            incoming = null;
            resetSelection();
          }
          if (exportNext) {
            exportNext = false;
            try {
              // An export writes the archive just received, so the file matches what the server
              // reported.
              Path path = MindMemoryFiles.write(directory(), current.archive());
              status = "exported";
              statusArgs = new Object[]{path.getFileName().toString()};
              refreshFiles();
            } catch (MindMemoryFailure error) { error(error.reason()); }
            catch (Exception error) { error("io"); }
          }
        }
      }
      // Cleared after every reply, so a failure or preview reply also cancels a pending export.
      exportNext = false;
    }
    // With no reply for 30,000 ms, the request is abandoned, the client payload state is dropped
    // and the preview is cleared, so nothing stale can be applied.
    if (busy && System.currentTimeMillis() - startedAt > 30_000) {
      busy = false;
      exportNext = false;
      invalidatePreview();
      MindMemoryPayloads.clearClientState();
      error("timeout");
    }
    updateButtons();
  }

  private void updateButtons() {
    // Buttons exist only after initForm has run; before that there is nothing to update.
    if (refresh == null) return;
    refresh.f_93623_ = !busy;
    export.f_93623_ = !busy;
    boolean hasFile = !files.isEmpty();
    previous.f_93623_ = !busy && hasFile;
    next.f_93623_ = previous.f_93623_;
    fileButton.f_93623_ = previous.f_93623_;
    fileButton.m_93666_(hasFile ? Component.m_237113_(files.get(fileIndex)) : tr("no_files"));
    // Loading needs current, because the candidates are computed against the current archive.
    load.f_93623_ = !busy && hasFile && current != null;
    modeButton.f_93623_ = !busy;
    modeButton.m_93666_(tr(mode == MindMemoryImportRules.Mode.MERGE ? "mode_merge" : "mode_replace"));
    recentButton.f_93623_ = !busy;
    recentButton.m_93666_(tr(recent ? "recent_on" : "recent_off"));
    selectButton.f_93623_ = !busy && !candidates.isEmpty();
    selectButton.m_93666_(candidates.isEmpty() ? tr("no_memory")
        : tr("selection", selectionIndex + 1, candidates.size(),
            tr(selected.contains(selectionIndex) ? "selected" : "skipped")));
    // Review follows the server's own checks: the mind must be editable and persistence enabled.
    review.f_93623_ = !busy && incoming != null && current != null && current.editable() && current.persistent();
    apply.f_93623_ = !busy && previewRequest != null;
    apply.m_93666_(tr(mode == MindMemoryImportRules.Mode.REPLACE ? "apply_replace" : "apply"));
  }

  private List<MindFormText.Block> blocks() {
    ArrayList<MindFormText.Block> rows = new ArrayList<>();
    if (current == null) {
      rows.add(new MindFormText.Block(tr("loading"), -4209265));
      return rows;
    }
    if (incoming != null) {
      // Shows only the first 8 characters of the source mind's UUID string.
      rows.add(new MindFormText.Block(tr("source", incoming.sourceName(),
          incoming.sourceMindId().toString().substring(0, 8)), -2520205));
    }
    // A preview takes priority over the candidate list, and with neither a preview nor a file
    // loaded the current archive is shown.
    if (preview != null) {
      rows.add(new MindFormText.Block(tr("preview_heading"), -1516350));
      appendArchive(rows, preview);
    } else if (incoming != null) {
      rows.add(new MindFormText.Block(tr("facts", selected.size(), current.capacity()),
          -1516350));
      for (int i = 0; i < candidates.size(); i++) {
        // "> " marks the cursor position, and [+] or [-] shows whether that candidate will be
        // imported.
        rows.add(new MindFormText.Block(Component.m_237113_((i == selectionIndex ? "> " : "  ")
            + (selected.contains(i) ? "[+] " : "[-] ") + candidates.get(i)),
            selected.contains(i) ? -4209265 : -7366544));
      }
      rows.add(new MindFormText.Block(tr("source_conversation"), -1516350));
      for (MindMemoryArchive.Turn turn : incoming.conversation()) {
        rows.add(new MindFormText.Block(Component.m_237113_(
            (turn.speaker().equals("PLAYER") ? tr("player") : tr("mind")).getString()
                + ": " + turn.message()), -4673898));
      }
    } else appendArchive(rows, current.archive());
    return rows;
  }

  private void appendArchive(List<MindFormText.Block> rows, MindMemoryArchive archive) {
    rows.add(new MindFormText.Block(tr("facts", archive.longTerm().size(), current.capacity()),
        -1516350));
    for (String fact : archive.longTerm())
      rows.add(new MindFormText.Block(Component.m_237113_("• " + fact), -4209265));
    rows.add(new MindFormText.Block(tr("turns", archive.conversation().size()), -1516350));
    for (MindMemoryArchive.Turn turn : archive.conversation()) {
      rows.add(new MindFormText.Block(Component.m_237113_(
          (turn.speaker().equals("PLAYER") ? tr("player") : tr("mind")).getString() + ": "
              + turn.message()), -4673898));
    }
  }

  @Override
  protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    g.m_280509_(12, 8, 508, 448, -351004910);
    g.m_280509_(12, 8, 508, 11, -7586514);
    g.m_280509_(12, 445, 508, 448, -11774930);
    MindFormText.wrapped(g, f_96547_, f_96539_, 24, 18, 470, 20, -1516350, true, mouseX, mouseY);
    MindFormText.wrapped(g, f_96547_, tr("target", name, mind.toString().substring(0, 8)),
        24, 40, 470, 20, -2520205, true, mouseX, mouseY);
    // Falls back to an empty name when there is no local player.
    String player = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
    MindFormText.wrapped(g, f_96547_, tr("own", player), 24, 60, 470, 14,
        -6445702, true, mouseX, mouseY);
    MindFormText.wrapped(g, f_96547_, tr(status, statusArgs), 24, 108, 470, 30,
        -4209265, false, mouseX, mouseY);
    g.m_280509_(22, 210, 496, 360, -1239080678);
    // Keeps the panel's returned height so the scroll handler can limit the offset.
    contentHeight = MindFormText.panel(g, f_96547_, blocks(), 26, 214, 466, 142,
        scroll);
    // Null current or a persistent, editable mind shows "notice"; persistent but not editable
    // shows "read_only"; persistence off shows "persistence_disabled".
    MindFormText.wrapped(g, f_96547_, tr(current == null || current.persistent() ? current == null ? "notice"
        : current.editable() ? "notice" : "read_only" : "persistence_disabled"),
        24, 432, 470, 9, -7366544, false, mouseX, mouseY);
    renderFormWidgets(g, mouseX, mouseY, partialTick);
  }

  @Override
  protected boolean onFormScroll(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Scroll events count only inside the panel rectangle filled at the same coordinates in
    // renderForm.
    if (mouseX < 22.0 || mouseX >= 496.0 || mouseY < 210.0
        || mouseY >= 360.0) return false;
    // Each scroll step moves the view by 22 pixels: scrollY 1 gives scroll - 22, which is then
    // limited using contentHeight and the 142-pixel panel height.
    scroll = MindTextViewport.scroll(scroll - (int) (scrollY * 22.0), contentHeight, 142);
    return true;
  }

  @Override
  public void m_7379_() {
    try {
      // Operation 4 tells the server to drop this player's chunk and pending state; send errors
      // are ignored so the screen always returns to its parent.
      if (Minecraft.m_91087_().f_91074_ != null) {
        MindMemoryPayloads.sendToServer(UUID.randomUUID(), mind,
            4, new byte[0]);
      }
    } catch (Exception ignored) { }
    MindMemoryPayloads.clearClientState();
    Minecraft.m_91087_().m_91152_(parent);
  }

  @Override
  public boolean m_7043_() { return false; }
}
