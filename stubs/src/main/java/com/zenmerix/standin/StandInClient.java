// Stand-in for the Hytale server (stubs/): the player's client, which shows pages and sends back events.
package com.zenmerix.standin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the open page: the element ids its documents declare, the values set() gave them and its
 * event bindings. Prints what the player sees; what the real client would reject is an error line.
 */
public final class StandInClient {
    private static final Pattern ELEMENT_ID = Pattern.compile("#(\\w+)");
    private static final int SHOWN_ENTRIES = 3;

    private final PrintStream out;
    private final Set<String> declared = new HashSet<>();
    private final Map<String, String> values = new HashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private Path assetPack;
    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    public StandInClient(PrintStream out) {
        this.out = out;
    }

    void setAssetPack(Path assetPack) {
        this.assetPack = assetPack;
    }

    /**
     * Packets the server writes to this player, such as the camera ones.
     */
    public void write(Object packet) {
        out.println("packet: " + packet);
    }

    public void openPage(InteractiveCustomUIPage<?> page, Ref<EntityStore> ref, Store<EntityStore> store,
                         UICommandBuilder commands, UIEventBuilder events) {
        this.page = page;
        this.ref = ref;
        this.store = store;
        declared.clear();
        values.clear();
        bindings.clear();
        out.println("page opened: " + page.getClass().getSimpleName());
        apply(commands, true);
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            if (isDeclared(binding.selector())) {
                bindings.add(binding);
            }
        }
        out.println("ui: " + bindings.size() + " event bindings");
    }

    public void updatePage(UICommandBuilder commands) {
        if (page == null) {
            out.println("error: an update came for a page that is not open");
            return;
        }
        out.println("ui: update of " + commands.getCommands().size() + " commands");
        apply(commands, false);
    }

    /**
     * Closes the open page, which is then dismissed; nothing happens when none is open.
     */
    public void closePage() {
        if (page == null) {
            return;
        }
        InteractiveCustomUIPage<?> closed = page;
        page = null;
        out.println("page closed: " + closed.getClass().getSimpleName());
        closed.onDismiss(ref, store);
    }

    void dismiss() {
        if (page == null) {
            out.println("error: no page is open");
            return;
        }
        closePage();
    }

    void select(String id, String value) {
        if (isDeclared("#" + id)) {
            values.put("#" + id + ".Value", value);
            fire(CustomUIEventBindingType.ValueChanged, id);
        }
    }

    void click(String id) {
        fire(CustomUIEventBindingType.Activating, id);
    }

    void type(String id, String text) {
        if (isDeclared("#" + id)) {
            values.put("#" + id + ".Value", text);
        }
    }

    /**
     * The value the page last set or the player last gave an element, such as "#HairColor.Value";
     * a dropdown's "#Id.Entries" reads as its entries' labels and values.
     */
    public String getValue(String selector) {
        return values.get(selector);
    }

    public InteractiveCustomUIPage<?> getPage() {
        return page;
    }

    private void fire(CustomUIEventBindingType type, String id) {
        if (page == null) {
            out.println("error: no page is open");
            return;
        }
        for (UIEventBuilder.Binding binding : bindings) {
            if (binding.type() == type && binding.selector().equals("#" + id)) {
                Map<String, String> data = new LinkedHashMap<>();
                binding.data().getValues().forEach((key, value) -> data.put(key, key.startsWith("@") ? values.get(value) : value));
                page.handleEvent(ref, store, data);
                return;
            }
        }
        out.println("error: #" + id + " has no " + type + " binding");
    }

    /**
     * A full build prints every command; an update prints only the values it changes.
     */
    private void apply(UICommandBuilder commands, boolean full) {
        for (UICommandBuilder.Command command : commands.getCommands()) {
            String selector = command.selector();
            if (selector == null) {
                appendDocument((String) command.value());
            } else if (!isDeclared(selector)) {
                continue;
            } else if (command.value() instanceof DropdownEntryInfo[] entries) {
                values.put(selector, Arrays.toString(entries));
                String shown = Arrays.toString(Arrays.copyOf(entries, Math.min(SHOWN_ENTRIES, entries.length)));
                out.println("ui: set " + selector + " = " + entries.length + " entries " + shown);
            } else {
                String value = String.valueOf(command.value());
                if (!value.equals(values.put(selector, value)) || full) {
                    out.println("ui: set " + selector + " = " + value);
                }
            }
        }
    }

    private void appendDocument(String document) {
        Path file = assetPack == null ? null : assetPack.resolve("Common/UI/Custom").resolve(document);
        if (file == null || !Files.isRegularFile(file)) {
            out.println("error: document not found: " + document);
            return;
        }
        try {
            Matcher matcher = ELEMENT_ID.matcher(Files.readString(file, StandardCharsets.UTF_8));
            while (matcher.find()) {
                declared.add(matcher.group(1));
            }
            out.println("ui: append " + document);
        } catch (IOException exception) {
            out.println("error: cannot read " + document + ": " + exception);
        }
    }

    /**
     * A selector "#Id" or "#Id.Property" must name an element of the appended documents.
     */
    private boolean isDeclared(String selector) {
        int dot = selector.indexOf('.');
        String id = selector.substring(1, dot < 0 ? selector.length() : dot);
        if (selector.startsWith("#") && declared.contains(id)) {
            return true;
        }
        out.println("error: " + selector + " names no element of the page's documents");
        return false;
    }
}
