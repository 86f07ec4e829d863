// Stand-in for the game and its mod loader, which can't be had here: it starts the mod the way the
// loader would, through DlcManager.init, and prints the DLC items and presets that were loaded.
// Usage: GameHost <gameDir> [mcVersion] [loaderName]

import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.nio.file.Path;
import java.util.List;

public final class GameHost {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: GameHost <gameDir> [mcVersion] [loaderName]");
            System.exit(2);
        }
        String mcVersion = args.length > 1 ? args[1] : "1.20.1";
        String loaderName = args.length > 2 ? args[2] : "forge";
        DlcManager.init(Path.of(args[0]), mcVersion, loaderName);

        List<DlcItem> items = DlcRuntimeState.getItems();
        System.out.println(items.isEmpty() ? "No DLC items." : "DLC items:");
        for (DlcItem item : items) {
            System.out.println("  " + item.getId() + " type=" + item.getType() + " enabled=" + item.isEnabled());
        }
        List<DlcPresetEntry> presets = DlcPresetRuntimeState.getPresets();
        System.out.println(presets.isEmpty() ? "No presets." : "Presets:");
        for (DlcPresetEntry preset : presets) {
            System.out.println("  " + preset.getId() + " status=" + DlcPresetRuntimeState.getPresetStatus(preset.getId()));
        }
    }
}
