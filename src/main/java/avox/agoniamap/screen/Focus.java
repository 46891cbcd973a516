package avox.agoniamap.screen;

/** Which text field, if any, is receiving keyboard input. */
public enum Focus { NONE, NAME, FOLDER, SHARE, MSEARCH, PSEARCH, DESC }
