package fr.galsavio.fr.ui.fragments.Parameter;

/**
 * What a settings row asks of its screen, by row type: a button tap, a switch change, another
 * legal entity chosen, or a reload after a change.
 */
public interface ParameterListener {

    /**
     * idParameter identifies the row whose switch changed; checked is its new state.
     */
    void parameterSwitchFunction(int idParameter, boolean checked);

    void parameterButtonFunction(int idParameter);

    void updateMandataireOption(int position);

    void updateDatas();
}
