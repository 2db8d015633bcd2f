// Stand-in for the host (JEI): helpers handed to plug-ins.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
