/*
 * Parses small tutorial markup texts and checks the page title, block kinds, plain text, collected
 * item ids and error messages. The first test covers valid markup; the second covers bad headings,
 * bad tags and unclosed bold, with errors reported by 1-based line.
 */
package com.bribevan.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TutorialMarkupTest {

    @Test
    void parsesHeadingsBulletsParagraphsAndTags() {
        TutorialMarkup.Page page = TutorialMarkup.parse("""
                # Getting **started**
                Press [key:activate] to
                use the [item:bribevan:coin].

                - first [item:minecraft:iron_ingot]
                  continued
                plain
                ## Next
                """);
        assertEquals("Getting started", page.title());
        assertEquals(List.of(TutorialMarkup.BlockType.HEADING, TutorialMarkup.BlockType.PARAGRAPH,
                TutorialMarkup.BlockType.BULLET, TutorialMarkup.BlockType.PARAGRAPH,
                TutorialMarkup.BlockType.SUBHEADING), page.blocks().stream().map(TutorialMarkup.Block::type).toList());
        // Tags leave the plain text but their surrounding spaces stay, hence the double spaces,
        // and the two source lines are joined by one space.
        assertEquals("Press  to use the .", page.blocks().get(1).plainText());
        // An indented line after a bullet continues that bullet rather than starting a new
        // paragraph.
        assertEquals("first  continued", page.blocks().get(2).plainText());
        assertEquals(List.of("bribevan:coin", "minecraft:iron_ingot"), page.items());
        assertEquals(List.of(), page.errors());
    }

    @Test
    void reportsBadTagsHeadingsAndUnclosedBold() {
        TutorialMarkup.Page page = TutorialMarkup.parse("### deep\n[item:Bad Id] [foo:x] [key:OK] **open");
        assertEquals("", page.title());
        assertEquals(List.of("line 1: heading needs '# ' or '## '", "line 2: unknown tag 'foo'",
                "line 2: bad key name 'OK'", "line 2: unclosed '**'"), page.errors());
        // The item tag with an invalid id stays as literal text, while the other two tags and the
        // unclosed ** drop out, leaving three spaces.
        assertEquals("[item:Bad Id]   open", page.blocks().get(0).plainText());
    }
}
