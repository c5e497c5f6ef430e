// Stand-in for the host platform (kd.bos): the base of a mobile form plug-in.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
