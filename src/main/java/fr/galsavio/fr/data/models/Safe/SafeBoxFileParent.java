package fr.galsavio.fr.data.models.Safe;

import java.io.Serializable;

/**
 * The answer listing an account's e-statement files; no screen reads its content.
 */
public class SafeBoxFileParent implements Serializable {

}
