// Stand-in for the host platform (kd.bos): the base of a mobile form plug-in; it hears clicks on the controls it listens to.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
