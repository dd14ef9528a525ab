/*
 * Serves every user-visible string through a key lookup that falls back to built-in English text.
 * The static initializer fills an English table and makes it the defaults layer of a second,
 * initially empty table. setLanguage loads that second layer from a file or clears it. get reads
 * through both layers, so a loaded value wins and the English one fills any gap, and it reports on
 * standard error when a key has no text or a loaded language lacks it. The two write methods dump
 * either the merged table or the untranslated keys to ini files in the working directory, in the
 * format setLanguage reads.
 */
package editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// very simple replacement of ResourceBundle
public final class TextProvider {
    /**
     * Two-layer table: its own entries hold the loaded language, and the defaults table passed to
     * its constructor holds the English text. getProperty and stringPropertyNames see both layers,
     * while get, size and clear touch only the own entries. Every method here relies on that split
     * to tell a translated key from an untranslated one. It is assigned once by the static
     * initializer and never replaced, so all methods share this one instance.
     */
    private static Properties properties;

    // default text always in English
    static {
        // This table is local, so once the initializer ends it is reachable only as the defaults
        // of properties, and no method here changes the English text. Each key below must match
        // the string callers pass to get and the key used in language files. A mismatch in either
        // place gives a null result and a Couldn't find text message. Every value is a String,
        // which stringPropertyNames needs before it will list a key in the two write methods.
        Properties defaultProperties = new Properties();
        // Keys are case-sensitive strings, so get("title") would not find this entry and would
        // return null after printing the Couldn't find text message.
        defaultProperties.put("Title", "KiddEd");
        defaultProperties.put("TitleBoxContent", "KiddEd - Box Content Editor");
        defaultProperties.put("TitleGameSettings", "Game Settings");
        defaultProperties.put("TitlePhysics", "KiddEd - Physics Editor");
        defaultProperties.put("TitleLevelSettings", "Level Settings");
        defaultProperties.put("TitleMetaTileset", "KiddEd - Metatileset Editor");
        defaultProperties.put("TitleModifyEntity", "Modify Entity");
        defaultProperties.put("TitleNameTable", "KiddEd - Name Table Editor");
        defaultProperties.put("TitlePalette", "KiddEd - Palette Editor");
        defaultProperties.put("TitleColorChooser", "Color Chooser");
        defaultProperties.put("TitleTileset", "KiddEd - Tileset Editor");
        defaultProperties.put("TitleTile", "KiddEd - Tile Editor");
        defaultProperties.put("TitleTitleScreen", "KiddEd - Title Screen Editor");
        defaultProperties.put("TitleShop", "KiddEd - Shop Editor");
        defaultProperties.put("TitleRiddle", "KiddEd - Riddle Editor");
        defaultProperties.put("TitleJankenMatch", "KiddEd - Janken Match Editor");
        defaultProperties.put("TitleSound", "KiddEd - Sound Editor");
        defaultProperties.put("TitleItem", "KiddEd - Item Editor");
        defaultProperties.put("TitleText", "KiddEd - Text Editor");
        defaultProperties.put("TitleSprite", "KiddEd - Sprite Editor");
        defaultProperties.put("TitleHitbox", "KiddEd - Hitbox Editor");
        defaultProperties.put("TitleSelectROM", "Select Alex Kidd ROM File");
        defaultProperties.put("TitleSaveLevelAs", "Save Level As");
        defaultProperties.put("TitleExportSoundAs", "Export Sound As");
        defaultProperties.put("TitleOpenLevel", "Select Level File");
        defaultProperties.put("TitleSelectEmulator", "Select Emulator");
        defaultProperties.put("TitleErrorLoadROM", "Error Loading ROM File");
        defaultProperties.put("TitleErrorLoadFile", "Error Loading File");
        defaultProperties.put("TitleErrorSave", "Error Saving File");
        defaultProperties.put("TitleWarningLoadROM", "ROM File Checksum does not match");
        defaultProperties.put("TitleCannotAddScreen", "Cannot add screen");
        defaultProperties.put("TitleApproveSaveAs", "Approve Save As");
        defaultProperties.put("TitleStartingLevelInvalid", "Starting Level Invalid");
        defaultProperties.put("TitleInvalidType", "Invalid Type");
        defaultProperties.put("TitleInvalidLShapeHeight", "Invalid Height");
        defaultProperties.put("TitleExpand", "Expand ROM?");
        defaultProperties.put("TitleSpriteAlign", "Align sprite tiles?");
        defaultProperties.put("TitleLanguageRestart", "Restart?");
        defaultProperties.put("TitleUpdateAvailable", "update available!");
        defaultProperties.put("TitleUpdateFailed", "update failed!");
        defaultProperties.put("TitleSelectSound", "Select Sound File");
        defaultProperties.put("TitleWarning", "Warning");
        defaultProperties.put("ToolbarModeEntity", "Entity Editing Mode");
        defaultProperties.put("ToolbarModeLayout", "Layout Editing Mode");
        defaultProperties.put("ToolbarZoom", "Zoom");
        defaultProperties.put("ToolbarDelete", "Delete");
        defaultProperties.put("ToolbarHitbox", "Show Hitbox");
        defaultProperties.put("MenuFile", "File");
        defaultProperties.put("MenuOpen", "Open");
        defaultProperties.put("MenuApplyPatch", "Apply Patch");
        defaultProperties.put("MenuSave", "Save");
        defaultProperties.put("MenuSaveAs", "Save As");
        defaultProperties.put("MenuExpand", "Expand ROM to");
        defaultProperties.put("MenuRunInEmulator", "Run In Emulator");
        defaultProperties.put("MenuRunROMinEmulator", "Run ROM In Emulator");
        defaultProperties.put("MenuRunROMinEmulatorAndStartLevel", "Run ROM In Emulator And Start Level");
        defaultProperties.put("MenuSelectEmulator", "Select Emulator");
        defaultProperties.put("MenuReloadROM", "Reload ROM");
        defaultProperties.put("MenuSelectROM", "Select ROM");
        defaultProperties.put("MenuExit", "Exit");
        defaultProperties.put("MenuOpenRecent", "Open Recent");
        defaultProperties.put("MenuEdit", "Edit");
        defaultProperties.put("MenuUndo", "Undo");
        defaultProperties.put("MenuRedo", "Redo");
        defaultProperties.put("MenuCopyEntity", "Copy Entity");
        defaultProperties.put("MenuPasteEntity", "Paste Entity");
        defaultProperties.put("MenuRemoveEntity", "Remove Entity");
        defaultProperties.put("MenuCopyScreen", "Copy Screen");
        defaultProperties.put("MenuPasteScreen", "Paste Screen");
        defaultProperties.put("MenuAddScreen", "Add Screen");
        defaultProperties.put("MenuRemoveScreen", "Remove Screen");
        defaultProperties.put("MenuNextScreen", "Next Screen");
        defaultProperties.put("MenuPreviousScreen", "Previous Screen");
        defaultProperties.put("MenuView", "View");
        defaultProperties.put("MenuAnimations", "Animations");
        defaultProperties.put("MenuShowTileAttributes", "Tile Attributes");
        defaultProperties.put("MenuEditors", "Editors");
        defaultProperties.put("MenuPalette", "Palette Editor");
        defaultProperties.put("MenuTileset", "Tileset Editor");
        defaultProperties.put("MenuTile", "Tile Editor");
        defaultProperties.put("MenuMetaTileset", "Metatileset Editor");
        defaultProperties.put("MenuBoxContent", "Box Content Editor");
        defaultProperties.put("MenuPhysics", "Physics Editor");
        defaultProperties.put("MenuGameSettings", "Game Settings");
        defaultProperties.put("MenuLevelSettings", "Level Settings");
        defaultProperties.put("MenuNameTable", "Name Table Editor");
        defaultProperties.put("MenuTitleScreen", "Title Screen Editor");
        defaultProperties.put("MenuShop", "Shop Editor");
        defaultProperties.put("MenuRiddle", "Riddle Editor");
        defaultProperties.put("MenuJankenMatch", "Janken Match Editor");
        defaultProperties.put("MenuSound", "Sound Editor");
        defaultProperties.put("MenuItem", "Item Editor");
        defaultProperties.put("MenuText", "Text Editor");
        defaultProperties.put("MenuSprite", "Sprite Editor");
        defaultProperties.put("MenuHitbox", "Hitbox Editor");
        defaultProperties.put("MenuSettings", "Settings");
        defaultProperties.put("MenuLanguage", "Language");
        defaultProperties.put("MenuLanguageEnglish", "English");
        defaultProperties.put("MenuLanguageFrench", "French");
        defaultProperties.put("MenuLanguagePortuguese", "Portuguese");
        defaultProperties.put("MenuHacks", "Hacks");
        defaultProperties.put("MenuHelp", "Help");
        defaultProperties.put("MenuVisitHomepage", "Visit Homepage");
        defaultProperties.put("MenuReportBug", "Report a bug");
        defaultProperties.put("MenuContactAuthor", "Contact the author");
        defaultProperties.put("MenuConfigureUpdates", "Configure Updates");
        defaultProperties.put("HackSkipMapOnLevelTransition", "Skip map on level transition");
        defaultProperties.put("HackSkipTitleScreen", "Skip Title Screen");
        defaultProperties.put("HackRemoveDemoPlay", "Remove demo play");
        defaultProperties.put("HackSwapButtons", "Swap buttons");
        defaultProperties.put("HackContinueIfPossible", "Continue if possible");
        defaultProperties.put("HackAllowPauseInJankenMatch", "Allow pause in janken match");
        defaultProperties.put("HackHideLevelCursorInPauseScreen", "Hide level cursor in pause screen");
        defaultProperties.put("HackCrownInEveryLevel", "Make crown work in every level");
        defaultProperties.put("HackDisableItemRespawnProtection", "Disable collectible item respawn protection");
        defaultProperties.put("HackMakeShopItemsStay", "Make shop items stay");
        defaultProperties.put("FilterROM", "Master System Games");
        defaultProperties.put("FilterPSG", "PSGlib Sound Files");
        defaultProperties.put("FilterVGM", "Video Game Music Files");
        defaultProperties.put("FilterAllSupported", "All supported level files");
        defaultProperties.put("FilterSoundAllSupported", "All supported sound files");
        defaultProperties.put("FilterIPS", "IPS patches");
        // The \n in the value is a real line break in the returned text. The write methods escape
        // it as \n, and load turns that escape back into a line break, so a language file must use
        // the same escape to keep the break.
        defaultProperties.put("MessageUnsavedChanges", "There are unsaved changes!\nDo you want to save them?");
        defaultProperties.put("MessageErrorLoadROM", "An error occurred while trying to load the ROM file!\nUntil now only the Alex Kidd in Miracle World [v1] ROM is supported!");
        defaultProperties.put("MessageErrorLoadFile", "An error occurred while trying to load this file.");
        defaultProperties.put("MessageErrorSave", "An error occurred while saving");
        defaultProperties.put("MessageErrorSoundOriginalEngine", "Cannot replace sound in original engine.");
        defaultProperties.put("MessageErrorInputDataEmpty", "Input data is empty.");
        defaultProperties.put("MessageErrorInputDataTooLong", "Input data is too long.");
        defaultProperties.put("MessageErrorInputDataInvalid", "Input data is invalid.");
        defaultProperties.put("MessageErrorNotEnoughSpace", "There is not enough space.");
        defaultProperties.put("MessageWarningLoadROM", "The checksum of the selected ROM file doesn't match.\nKiddEd might not work correctly.\nFor best results make sure to select the Alex Kidd in Miracle World [v1] ROM.\nDo you want to select another ROM?");
        defaultProperties.put("MessageCannotAddScreen", "There is not enough space left to add a screen to this level.");
        // The value starts mid-sentence with already exists. get returns it unchanged, so any file
        // name shown before it has to be joined on outside this class.
        defaultProperties.put("MessageAlreadyExists", "already exists.\nDo you want to overwrite it?");
        defaultProperties.put("MessageStartingLevelInvalid", "Starting level has to be between 1 and 11!");
        defaultProperties.put("MessageInvalidType", "Type has to be between 10 and 63!");
        defaultProperties.put("MessageLevelExpand", "To enable layout editing for this level the ROM needs to be expanded.\nDo you want to expand it now?");
        defaultProperties.put("MessageTileExpand", "To enable tile editing for this tileset the ROM needs to be expanded.\nDo you want to expand it now?");
        defaultProperties.put("MessageNameTableExpand", "To enable tile editing for this nametable the ROM needs to be expanded.\nDo you want to expand it now?");
        defaultProperties.put("MessageExpand", "To perfom this action the ROM needs to be expanded.\nDo you want to expand it now?");
        defaultProperties.put("MessageLShapeHeight", "Enter the desired height for the L shape layout");
        defaultProperties.put("MessageConvertLayoutSuccessful", "Successfully converted level layout!");
        // The value stops after and followed by a space, with no upper limit. get returns it
        // exactly as stored, so the number that completes the sentence is not part of this text.
        defaultProperties.put("MessageInvalidLShapeHeight", "Invalid height! Height must be between 2 and ");
        defaultProperties.put("MessageSpriteAlign","The tiles of this sprite are unaligned.\nDo you want to align them now?");
        defaultProperties.put("MessageLanguageRestart", "You need to restart the application for the changes to take effect.\nDo you want to restart now?");
        defaultProperties.put("MessageUpdateSuccessful", "Update successful!");
        // The {} marker stays in the value as literal characters. get does no substitution, so
        // whatever fills it here, in MessageUpdateAvailable and in BoxIndex happens outside this
        // class.
        defaultProperties.put("MessageUpdateFailed", "Update failed!\nYou can manually update {}\nby overwriting the files with the most recent version found on\nhttp://editor-homepage.example");
        defaultProperties.put("MessageUpdateAvailable", "An update for {} is available!\nInstall now?");
        defaultProperties.put("MessageWarningSoundReplace", "Applying this sound engine will restore all sounds to the orignal ones.\nAll replaced sounds will be lost.\nDo you want to continue?");
        defaultProperties.put("ChangeTileset", "Tileset Change");
        defaultProperties.put("ChangeTiles", "Tile Change");
        defaultProperties.put("ChangePalette", "Palette Change");
        defaultProperties.put("ChangeMetatileset", "Metatileset Change");
        defaultProperties.put("ChangeLevel", "Level Change");
        defaultProperties.put("ChangeEntity", "Entity Change");
        defaultProperties.put("ChangeNameTable", "Name Table Change");
        defaultProperties.put("ChangeTitleScreen", "Title Screen Change");
        defaultProperties.put("ChangeShop", "Shop Change");
        defaultProperties.put("ChangeRiddle", "Riddle Change");
        defaultProperties.put("ChangeJankenMatch", "Janken Match Change");
        defaultProperties.put("ChangeText", "Text Change");
        defaultProperties.put("ChangeSprite", "Sprite Change");
        defaultProperties.put("ChangeSound", "Sound Change");
        defaultProperties.put("ButtonApply", "Apply");
        defaultProperties.put("ButtonUpgrade", "Upgrade");
        defaultProperties.put("ButtonOK", "OK");
        defaultProperties.put("ButtonCancel", "Cancel");
        defaultProperties.put("ButtonConvertToHorizontalLayout", "Convert To Horizontal Layout");
        defaultProperties.put("ButtonConvertToVerticalLayout", "Convert To Vertical Layout");
        defaultProperties.put("ButtonConvertToHorizontalReverseLayout", "Convert To Horizontal Reverse Layout");
        defaultProperties.put("ButtonConvertToLshapeLayout", "Convert To L Shape Layout");
        defaultProperties.put("ButtonConvertToJarLayout", "Convert To Jar Layout");
        defaultProperties.put("ButtonConvertToRiverLayout", "Convert To River Layout");
        defaultProperties.put("ButtonSoundImport", "Import Sound");
        defaultProperties.put("ButtonSoundExport", "Export Sound");
        defaultProperties.put("ButtonSoundRemove", "Remove Sound");
        defaultProperties.put("ButtonSoundRestore", "Restore Sound");
        defaultProperties.put("CheckBoxUpdateWaterColor", "Update Water Color");
        defaultProperties.put("Score", "Score");
        defaultProperties.put("Money", "Money");
        defaultProperties.put("StartingLevel", "Starting Level");
        defaultProperties.put("Lives", "Lives");
        defaultProperties.put("Level", "Level");
        defaultProperties.put("Music", "Music");
        defaultProperties.put("LevelTileset", "Level Tileset");
        defaultProperties.put("LevelMainTileset", "Level Main Tileset");
        defaultProperties.put("LevelAdditionalTileset", "Level Additional Tileset");
        defaultProperties.put("LevelAdditionalTilesets", "Level Additional Tilesets");
        defaultProperties.put("SpriteTileset", "Sprite Tileset");
        defaultProperties.put("Palette", "Palette");
        defaultProperties.put("Settings", "Settings");
        defaultProperties.put("BoxIndex", "Level {} Box Index");
        defaultProperties.put("Sprites", "Sprites");
        defaultProperties.put("FlipH", "Flip H");
        defaultProperties.put("FlipV", "Flip V");
        defaultProperties.put("Foreground", "Foreground");
        defaultProperties.put("Type", "Type");
        defaultProperties.put("ExtraData", "Extra Data");
        defaultProperties.put("Priority", "Prority");
        defaultProperties.put("PriorityTop", "Top");
        defaultProperties.put("PriorityTopA", "Top A");
        defaultProperties.put("PriorityTopB", "Top B");
        defaultProperties.put("HorizontalPosition", "Horizontal Position");
        defaultProperties.put("VerticalPosition", "Vertical Position");
        defaultProperties.put("SoundEngineOriginal", "Original Sound Engine");
        defaultProperties.put("SoundEnginePSGlib", "PSGlib Sound Engine");
        defaultProperties.put("NameTableTitleScreen0", "Title Screen Logo Top Left");
        defaultProperties.put("NameTableTitleScreen1", "Title Screen Logo Bottom Right");
        defaultProperties.put("NameTableTitleScreen2", "Title Screen Top Right Box");
        defaultProperties.put("NameTableTitleScreen3", "Title Screen Bottom Right Box");
        defaultProperties.put("NameTableTitleScreen4", "Title Screen Top Left Box");
        defaultProperties.put("NameTableTitleScreen5", "Title Screen Center Left Box");
        defaultProperties.put("NameTableTitleScreen6", "Title Screen Bottom Left Box");
        defaultProperties.put("NameTableTitleScreen7", "Title Screen Press Button");
        defaultProperties.put("NameTableShop", "Shop");
        defaultProperties.put("NameTableShopExit", "Shop Exit");
        defaultProperties.put("NameTableMap", "Map");
        defaultProperties.put("NameTableHirotta", "Hirotta Stone");
        defaultProperties.put("TilesetTitleScreen", "Title Screen Tileset");
        defaultProperties.put("TilesetShop", "Shop Tileset");
        defaultProperties.put("TilesetMap", "Map Tileset");
        defaultProperties.put("TilesetHirotta", "Hirotta Stone Tileset");
        defaultProperties.put("PaletteTitleScreen", "Title Screen Palette");
        defaultProperties.put("PaletteShop", "Shop Palette");
        defaultProperties.put("PaletteMap", "Map Palette");
        defaultProperties.put("PaletteHirotta", "Hirotta Stone Palette");
        defaultProperties.put("SettingsExpandToPowerOf2", "Always expand to a power of 2");
        defaultProperties.put("AlexKidd", "Alex Kidd");
        defaultProperties.put("Items", "Items");
        defaultProperties.put("Boxes", "Boxes");
        defaultProperties.put("Liquids", "Liquids");
        defaultProperties.put("Digits", "Digits");
        defaultProperties.put("CloudAndCoinBag", "Cloud and Bag of Coins");
        defaultProperties.put("AlexEating", "Alex Eating");
        defaultProperties.put("TilesScore","Score Tiles");
        // HirottaStone and NameTableHirotta have the same English text but are separate keys, as
        // are Map and NameTableMap, so a language file must translate each one, and the
        // missing-translations file lists each one separately.
        defaultProperties.put("HirottaStone", "Hirotta Stone");
        defaultProperties.put("Shop", "Shop");
        defaultProperties.put("Map", "Map");
        defaultProperties.put("ShopExit", "Shop Exit");
        defaultProperties.put("Font", "Font");
        defaultProperties.put("TitleScreen", "Title Screen");
        defaultProperties.put("JankenMatch", "Janken Match");
        defaultProperties.put("Janken", "Janken the Great");
        defaultProperties.put("StoneHead", "Stone Head");
        defaultProperties.put("ScissorsHead", "Scissors Head");
        defaultProperties.put("PaperHead", "Paper Head");
        // Level names cover indices 0 to 16 plus a separate Bonus key. A caller that builds the
        // key from an index gets text only in that range; for example, LevelName17 finds nothing
        // and returns null unless a loaded language adds it.
        defaultProperties.put("LevelName0", "Mt. Eternal");
        defaultProperties.put("LevelName1", "Mt. Eternal 2");
        defaultProperties.put("LevelName2", "Lake Fathom");
        defaultProperties.put("LevelName3", "The Island of St. Nurari");
        defaultProperties.put("LevelName4", "Lake Fathom 2");
        defaultProperties.put("LevelName5", "The Village of Namui");
        defaultProperties.put("LevelName6", "Mt. Kave");
        defaultProperties.put("LevelName7", "The Blakwoods");
        defaultProperties.put("LevelName8", "River");
        defaultProperties.put("LevelName9", "Bingoo Lowland");
        defaultProperties.put("LevelName10", "The Radaxian Castle");
        defaultProperties.put("LevelName11", "The City of Radaxian");
        defaultProperties.put("LevelName12", "Swamps");
        defaultProperties.put("LevelName13", "The Kingdom of Nibana");
        defaultProperties.put("LevelName14", "The Kingdom of Nibana 2");
        defaultProperties.put("LevelName15", "Janken's Castle");
        defaultProperties.put("LevelName16", "Cragg Lake");
        defaultProperties.put("LevelNameBonus", "Bonus Level");
        // Sound names are numbered with gaps: 12, 15, 18, 21 to 33, 36 to 38 and 41 to 43 have no
        // default. get prints the Couldn't find text message and returns null for those keys
        // unless a loaded language file defines them.
        defaultProperties.put("SoundName0", "Title Screen");
        defaultProperties.put("SoundName1", "Main Theme");
        defaultProperties.put("SoundName2", "Underwater");
        defaultProperties.put("SoundName3", "Castle");
        defaultProperties.put("SoundName4", "Sukopako Motorcycle");
        defaultProperties.put("SoundName5", "Level Start");
        defaultProperties.put("SoundName6", "Janken");
        defaultProperties.put("SoundName7", "Peticopter");
        defaultProperties.put("SoundName8", "Death");
        defaultProperties.put("SoundName9", "Punch");
        defaultProperties.put("SoundName10", "Dirt Explosion");
        defaultProperties.put("SoundName11", "Breaking Block");
        defaultProperties.put("SoundName13", "Money");
        defaultProperties.put("SoundName14", "Item");
        defaultProperties.put("SoundName16", "Jump");
        defaultProperties.put("SoundName17", "Falling Into Water");
        defaultProperties.put("SoundName19", "Text");
        defaultProperties.put("SoundName20", "Opponent Defeated");
        defaultProperties.put("SoundName34", "Breaking Box");
        defaultProperties.put("SoundName35", "Shocking Waves Of Destruction");
        defaultProperties.put("SoundName39", "Fire Vehicle Missile");
        defaultProperties.put("SoundName40", "Vehicle Missile Explosion");
        defaultProperties.put("SoundName44", "Countdown");
        defaultProperties.put("SoundName45", "Countdown Over");
        defaultProperties.put("SoundName46", "Game Over");
        defaultProperties.put("SoundName47", "Ending");
        defaultProperties.put("SoundEffect", "Sound Effect");
        defaultProperties.put("AdditionalMusic", "Additional Music");
        defaultProperties.put("Copy", "Copy");
        defaultProperties.put("Paste", "Paste");
        defaultProperties.put("CopyTile", "Copy Tile");
        defaultProperties.put("CopyAllTiles", "Copy All Tiles");
        defaultProperties.put("PasteTile", "Paste Tile");
        defaultProperties.put("PasteAllTiles", "Paste All Tiles");
        defaultProperties.put("CopyPalette0", "Copy first row");
        defaultProperties.put("CopyPalette1", "Copy second row");
        defaultProperties.put("CopyBothPalettes", "Copy both rows");
        defaultProperties.put("PastePalette0", "Paste first row");
        defaultProperties.put("PastePalette1", "Paste second row");
        defaultProperties.put("PasteBothPalettes", "Paste both rows");
        defaultProperties.put("CopyNameTable", "Copy Nametable");
        defaultProperties.put("PasteNameTable", "Paste Nametable");
        // Frame texts run from 0 to 27 with no gaps. The number is part of the key string, so text
        // exists only for indices in that range.
        defaultProperties.put("AlexFrame0", "Stand Right / Play Janken Match");
        defaultProperties.put("AlexFrame1", "Walk Left");
        defaultProperties.put("AlexFrame2", "Walk Right");
        defaultProperties.put("AlexFrame3", "Swim Left");
        defaultProperties.put("AlexFrame4", "Swim Right");
        defaultProperties.put("AlexFrame5", "Peticopter Left");
        defaultProperties.put("AlexFrame6", "Peticopter Right");
        defaultProperties.put("AlexFrame7", "Motorcycle");
        defaultProperties.put("AlexFrame8", "Boat");
        defaultProperties.put("AlexFrame9", "Dying");
        defaultProperties.put("AlexFrame10", "Janken Match Countdown");
        defaultProperties.put("AlexFrame11", "Squat Left");
        defaultProperties.put("AlexFrame12", "Squat Right");
        defaultProperties.put("AlexFrame13", "Punch Left");
        defaultProperties.put("AlexFrame14", "Punch Right");
        defaultProperties.put("AlexFrame15", "Swimming Punch Left");
        defaultProperties.put("AlexFrame16", "Swimming Punch Right");
        defaultProperties.put("AlexFrame17", "Janken Match Rock");
        defaultProperties.put("AlexFrame18", "Janken Match Scissors");
        defaultProperties.put("AlexFrame19", "Janken Match Paper");
        defaultProperties.put("AlexFrame20", "Jump Left");
        defaultProperties.put("AlexFrame21", "Jump Right");
        defaultProperties.put("AlexFrame22", "Motorcycle Jump");
        defaultProperties.put("AlexFrame23", "Stand Left");
        defaultProperties.put("AlexFrame24", "Petrified");
        defaultProperties.put("AlexFrame25", "Falling Into Water");
        defaultProperties.put("AlexFrame26", "Boat Jump");
        defaultProperties.put("AlexFrame27", "Climb");
        // Attribute texts run from 0 to 7. As with the other numbered keys, any index outside that
        // range finds no entry.
        defaultProperties.put("Attribute0", "Passable");
        defaultProperties.put("Attribute1", "Water");
        defaultProperties.put("Attribute2", "Money");
        defaultProperties.put("Attribute3", "Deadly/Interactable");
        defaultProperties.put("Attribute4", "Unpassable");
        defaultProperties.put("Attribute5", "Trigger");
        defaultProperties.put("Attribute6", "Breakable");
        defaultProperties.put("Attribute7", "Special");
        defaultProperties.put("UpdateBehaviour", "Update Behaviour");
        defaultProperties.put("UpdateAuto", "Install updates automatically");
        defaultProperties.put("UpdateManual", "Check for updates but let me decide whether to install them");
        defaultProperties.put("UpdateNever", "Never check for updates");
        defaultProperties.put("UpdateStatus", "Update Status");
        defaultProperties.put("Unknown", "Unknown");
        defaultProperties.put("UpdateCheck", "Check for updates");
        defaultProperties.put("UpdateNow", "Update now");
        defaultProperties.put("UpdateUpToDate", "is up to date");
        defaultProperties.put("UpdateCouldntCheck", "Couldn't check for updates");
        defaultProperties.put("MonitorUpdating", "Updating");
        defaultProperties.put("MonitorCompleted", "Completed");
        defaultProperties.put("NoHitbox", "No Hitbox");
        defaultProperties.put("Hitbox", "Hitbox");
        defaultProperties.put("Acceleration", "Acceleration");
        defaultProperties.put("MaxVelocity", "Max Velocity");
        defaultProperties.put("Deceleration", "Deceleration");
        // The part after @ is four hex digits stored as part of the key text. The lookup compares
        // it character by character, so a key built with lowercase digits or without leading zeros
        // matches none of these entries.
        defaultProperties.put("Sprite@8000", "Sun Stone");
        defaultProperties.put("Sprite@800E", "Peticopter");
        defaultProperties.put("Sprite@801C", "Teleport Powder");
        defaultProperties.put("Sprite@802A", "Old Man");
        defaultProperties.put("Sprite@8057", "Letter To Nibana");
        defaultProperties.put("Sprite@8065", "Hirotta Stone");
        defaultProperties.put("Sprite@8073", "Castle");
        defaultProperties.put("Sprite@8093", "Shocking Waves Of Destruction Left");
        defaultProperties.put("Sprite@8098", "Shocking Waves Of Destruction Right");
        defaultProperties.put("Sprite@80C5", "Telepathy Ball");
        defaultProperties.put("Sprite@80D3", "Crown");
        defaultProperties.put("Sprite@80E1", "Empty Sprite");
        defaultProperties.put("Sprite@80E6", "Magic Capsule A");
        defaultProperties.put("Sprite@80F4", "Magic Capsule B");
        defaultProperties.put("Sprite@8102", "Light Green Brick");
        defaultProperties.put("Sprite@8111", "Yellow Brick");
        defaultProperties.put("Sprite@8120", "Brick");
        defaultProperties.put("Sprite@812F", "Princess Lora");
        defaultProperties.put("Sprite@815C", "Princess Lora Petrified");
        defaultProperties.put("Sprite@8170", "Cloud Of Dust");
        defaultProperties.put("Sprite@8175", "Huge Cloud Of Dust");
        defaultProperties.put("Sprite@81B7", "Monster Bird Left");
        defaultProperties.put("Sprite@81E4", "Monster Bird Right");
        defaultProperties.put("Sprite@8211", "Merman");
        defaultProperties.put("Sprite@825C", "Bubble");
        defaultProperties.put("Sprite@826B", "Scorpion Left");
        defaultProperties.put("Sprite@8286", "Scorpion Right");
        defaultProperties.put("Sprite@82A1", "Flying Fish Up Right");
        defaultProperties.put("Sprite@82AF", "Flying Fish Down Right");
        defaultProperties.put("Sprite@82BD", "Flying Fish Up Left");
        defaultProperties.put("Sprite@82CB", "Flying Fish Down Left");
        defaultProperties.put("Sprite@82D9", "Nurari");
        defaultProperties.put("Sprite@8306", "Egle");
        defaultProperties.put("Sprite@830B", "Imprisoned Egle");
        defaultProperties.put("Sprite@8359", "Money Bag Big");
        defaultProperties.put("Sprite@8367", "Money Bag Small");
        defaultProperties.put("Sprite@8372", "Explosion");
        defaultProperties.put("Sprite@83AB", "Killer Fish Left");
        defaultProperties.put("Sprite@83D8", "Killer Fish Right");
        defaultProperties.put("Sprite@8405", "Ox Right");
        defaultProperties.put("Sprite@8453", "Ox Left");
        defaultProperties.put("Sprite@84A1", "Hopper Left");
        defaultProperties.put("Sprite@84C2", "Hopper Right");
        defaultProperties.put("Sprite@84E3", "Octopus Tentacle");
        defaultProperties.put("Sprite@84E8", "Vehicle Missile");
        defaultProperties.put("Sprite@84ED", "Monkey");
        defaultProperties.put("Sprite@851D", "Leaf");
        defaultProperties.put("Sprite@8522", "Alex Friend Left");
        defaultProperties.put("Sprite@8537", "Alex Friend Right");
        defaultProperties.put("Sprite@854C", "Monster Frog Crouching");
        defaultProperties.put("Sprite@855A", "Monster Frog Jumping");
        defaultProperties.put("Sprite@856E", "Vine");
        defaultProperties.put("Sprite@8585", "Rolling Rock");
        defaultProperties.put("Sprite@85A6", "Flame");
        defaultProperties.put("Sprite@85D5", "Lightning Cloud");
        defaultProperties.put("Sprite@85E9", "Lightning Cloud Firing");
        defaultProperties.put("Sprite@8A18", "Cursor");
        defaultProperties.put("Sprite@8A27", "MoonStone");
        defaultProperties.put("Sprite@8A35", "Grizzly Bear Walking Left");
        defaultProperties.put("Sprite@8A3A", "Grizzly Bear Slashing Left");
        defaultProperties.put("Sprite@8A3F", "Grizzly Bear Walking Right");
        defaultProperties.put("Sprite@8A44", "Grizzly Bear Slashing Right");
        defaultProperties.put("Sprite@8BBD", "Bat");
        defaultProperties.put("Sprite@8BD2", "Small Poisonous Fish Left");
        defaultProperties.put("Sprite@8BF3", "Sea Horse");
        defaultProperties.put("Sprite@8C0E", "Life");
        defaultProperties.put("Sprite@8C1C", "Bracelet");
        defaultProperties.put("Sprite@8C2A", "Ghost Left");
        defaultProperties.put("Sprite@8C4B", "Small Poisonous Fish Right");
        defaultProperties.put("Sprite@8C6C", "Ghost Right");
        defaultProperties.put("Sprite@8CC7", "Rice Ball");
        defaultProperties.put("Sprite@8CD2", "Barrier");
        defaultProperties.put("Sprite@92C8", "Janken Match Preview Rock");
        defaultProperties.put("Sprite@92D6", "Janken Match Preview Scissors");
        defaultProperties.put("Sprite@92E4", "Janken Match Preview Paper");
        defaultProperties.put("Sprite@92F2", "Opponent Standing");
        defaultProperties.put("Sprite@92F7", "Paper And Rock Head Countdown");
        defaultProperties.put("Sprite@936D", "Paper And Rock Head Splitting Head");
        defaultProperties.put("Sprite@9387", "Paper And Rock Head Head");
        defaultProperties.put("Sprite@9395", "Paper And Rock Head HeadLess");
        defaultProperties.put("Sprite@93A3", "Paper And Rock Head Showing Rock");
        defaultProperties.put("Sprite@93C9", "Paper And Rock Head Showing Scissors");
        defaultProperties.put("Sprite@93EF", "Paper And Rock Head Showing Paper");
        defaultProperties.put("Sprite@9415", "Scissors Head Countdown");
        defaultProperties.put("Sprite@9458", "Scissors Head Splitting Head");
        defaultProperties.put("Sprite@9472", "Scissors Head Head");
        defaultProperties.put("Sprite@9480", "Scissors Head HeadLess");
        defaultProperties.put("Sprite@948E", "Scissors Head Showing Rock");
        defaultProperties.put("Sprite@94B4", "Scissors Head Showing Scissors");
        defaultProperties.put("Sprite@94DA", "Scissors Head Showing Paper");
        defaultProperties.put("Sprite@9500", "Janken Dancing");
        defaultProperties.put("Sprite@9505", "Janken Countdown");
        defaultProperties.put("Sprite@961A", "Janken Angry");
        defaultProperties.put("Sprite@965B", "Janken Showing Rock");
        defaultProperties.put("Sprite@96AB", "Janken Showing Scissors");
        defaultProperties.put("Sprite@96FB", "Janken Showing Paper");
        defaultProperties.put("Sprite@974B", "Janken Match Missile");
        defaultProperties.put("Sprite@9750", "Alex Eating");
        // These keys follow the same @ pattern as the sprite keys, with uppercase hex digits
        // matched literally.
        defaultProperties.put("AnimateLevelTiles@15D2", "Animate Water Tiles");
        defaultProperties.put("AnimateLevelTiles@15DF", "Animate Mud Tiles");
        defaultProperties.put("AnimateLevelTiles@15EC", "Animate Level 4 Lava Tiles");
        defaultProperties.put("AnimateLevelTiles@15F9", "Animate Foam and Water Tiles");
        defaultProperties.put("AnimateLevelTiles@1612", "Animate Level 7 Lava Tiles");
        defaultProperties.put("AnimateLevelTiles@161F", "Animate No Tiles");
        
        // Wraps the English table as defaults and leaves the own layer empty. Until setLanguage
        // loads a file, size() is 0 and get prints no missing-translation warnings. For example,
        // get("ButtonOK") now returns OK from the defaults. After a file containing ButtonOK=Ok is
        // loaded it returns Ok, and the defaults stay unchanged.
        properties = new Properties(defaultProperties);
    }
    
    /**
     * Private and empty, so no instance can be made; all state is static and the class is used
     * through its static methods.
     */
    private TextProvider() {
    }
    
    // get a String
    public static String get(String key) {
        // no value at all?
        if (properties.getProperty(key) == null) {
            // Reached when neither the loaded layer nor the defaults hold the key. The message
            // goes to standard error only; the method does not throw, and the caller receives the
            // null from the final lookup.
            System.err.println("Couldn't find text for " + key + "!");
        }
        // only the default value?
        else if (properties.size() > 0 && properties.get(key) == null) {
            // size() counts only loaded entries, so this branch is active only after a language
            // file has put at least one key in the own layer; otherwise every key would count as
            // untranslated. get(key) here is the Hashtable lookup without defaults, so null means
            // the text exists only in English. Example: with a file that defines ButtonOK but not
            // ButtonCancel, get("ButtonCancel") prints the warning with Default: Cancel and still
            // returns Cancel.
            System.err.println("Missing translation for " + key + "! Default: " + properties.getProperty(key));
        }
        // This looks the key up again instead of reusing the first check. Both lookups read the
        // same tables, so the result is the loaded value if present, otherwise the English
        // default, otherwise null.
        return properties.getProperty(key);
    }
    
    // sets the language file to use
    public static void setLanguage(String language) {
        // no language: fall back to the defaults
        if (language == null) {
            // clear empties only the own layer; the defaults table is a separate object and stays
            // intact, so get falls back to English for every key. The missing-translation warnings
            // in get also stop, because size() becomes 0.
            properties.clear();
        } else {
            try {
                // The path is relative to the working directory: lang, the platform separator, the
                // given name and .ini. For example, setLanguage("French") opens lang/French.ini
                // where the separator is a slash. The try-with-resources closes the stream whether
                // loading succeeds or throws.
                try (FileInputStream fileInputStream = new FileInputStream("lang" + File.separator + language + ".ini")) {
                    properties.load(fileInputStream);
                }
            } catch (IOException ex) {
                // A missing or unreadable file only prints the stack trace. The own layer keeps
                // what it held before, plus any entries read before the failure, and the caller
                // gets no signal.
                ex.printStackTrace();
            }
        }
    }
    
    // helper function to generate the full English language file
    public static void writeEnglishLanguageFile() {
        // Writes the merged text, which is the built-in English only while no language is loaded
        // or after setLanguage(null). stringPropertyNames lists keys from both layers, and
        // getProperty prefers the loaded value. The values are copied into a fresh table without
        // defaults because store writes only a table's own entries; storing properties directly
        // would write nothing while no language is loaded.
        Properties tmp = new Properties();
        // stringPropertyNames skips entries whose key or value is not a String. Every entry put in
        // this class is a String pair, and load stores strings, so every key appears in the
        // output.
        for (String key : properties.stringPropertyNames()) {
            tmp.setProperty(key, properties.getProperty(key));
        }
        try {
            // English.ini is created or overwritten in the working directory, not in the lang
            // folder that setLanguage reads from, so it has to be moved there before it can be
            // loaded.
            try (FileOutputStream fileOutputStream = new FileOutputStream("English.ini")) {
                // Even with a null comment, store writes a date comment line first, then one
                // key=value line per entry. Line breaks and non-ASCII characters come out as
                // escapes that load reads back to the same text.
                tmp.store(fileOutputStream, null);
            }
            // Only a written file is reported.
            System.out.println("English language file written!");
        } catch (IOException ex) {
            // A failed open or write only prints the stack trace; the caller cannot tell whether
            // the file exists, and a failure during writing can leave a partial file.
            ex.printStackTrace();
        }
    }
    
    // helper function to generate a list of missing translations
    public static void writeMissingTranslationsFile() {
        // Collects the keys whose text comes only from the English defaults and pairs each with
        // its English value as a starting point for translation. With no language loaded every
        // default key qualifies, so the output then matches the full English table.
        Properties tmp = new Properties();
        // Keys defined only in the loaded file are not collected, because their own entry is
        // non-null.
        for (String key : properties.stringPropertyNames()) {
            // This is the own-layer lookup that ignores defaults, the same test get uses for its
            // warning, so null here means untranslated.
            if (properties.get(key) == null) {
                // getProperty falls through to the defaults for these keys, so the value written
                // is the English text.
                tmp.setProperty(key, properties.getProperty(key));
            }
        }
        try {
            // Missing.ini is written to the working directory and replaces any earlier copy; it
            // uses the same format that load accepts.
            try (FileOutputStream fileOutputStream = new FileOutputStream("Missing.ini")) {
                tmp.store(fileOutputStream, null);
            }
            // The confirmation prints only after the stream has been written and closed without an
            // exception.
            System.out.println("Missing translations file written!");
        } catch (IOException ex) {
            // As in the English writer, an error is only printed, and a partial Missing.ini may
            // remain.
            ex.printStackTrace();
        }
    }
}
