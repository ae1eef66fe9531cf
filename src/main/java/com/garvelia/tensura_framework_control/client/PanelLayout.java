/*
 * Computes pixel rectangles for a two-column panel screen: a sidebar with a catalog list and
 * footer, and a workspace with a toolbar, content area, input row and save/restore buttons.
 * Heights under 260 switch to a tighter compact builder. The five-argument create adjusts catalog
 * and content on top of that base. withNavigation then moves the panels below the tab header
 * measured by PanelNavigationLayout. Each stage returns a new record, and the row helpers turn the
 * final heights into list capacities.
 */
package com.garvelia.tensura_framework_control.client;

/** Desktop and compact coordinates of the panel regions. */
public record PanelLayout(Rect sidebar, Rect workspace, Rect catalog, Rect content,
                          Rect input, Rect save, Rect restore, Rect toolbar,
                          Rect sidebarFooter, int statusY) {
    /**
     * Half-open rectangle: right() and bottom() are one past the last pixel, so for Rect(10, 0,
     * 20, 5) contains accepts mouse x 29.9 but not 30.
     */
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }

    public static PanelLayout create(int width, int height, boolean hasRelatedSkills,
                                     boolean fullWorkspace) {
        if (height < 260) return compact(width, height, hasRelatedSkills, fullWorkspace);
        int outerMargin = 8;
        int columnGap = 8;
        int usableWidth = Math.max(1, width - outerMargin * 2 - columnGap);
        // The sidebar takes 30% of the width within 108..260, then is capped to leave the
        // workspace about 152 px, but never below 72. Width 400 gives 120 and a 256 px workspace
        // at x 136, while width 200 gives 72.
        int sidebarWidth = Math.clamp(width * 30 / 100, 108, 260);
        sidebarWidth = Math.min(sidebarWidth, Math.max(72, usableWidth - 152));
        int sidebarX = outerMargin;
        int workspaceX = sidebarX + sidebarWidth + columnGap;
        int workspaceWidth = Math.max(1, width - outerMargin - workspaceX);
        // At height 300 the panel bottom is 276, the sidebar footer sits at 253 and the catalog
        // spans y 100 to 247, which catalogRows turns into 5 rows.
        int panelBottom = Math.max(90, height - 24);
        Rect sidebar = new Rect(sidebarX, 54, sidebarWidth, Math.max(1, panelBottom - 54));
        Rect workspace = new Rect(workspaceX, 54, workspaceWidth, Math.max(1, panelBottom - 54));
        Rect sidebarFooter = new Rect(sidebarX + 4, Math.max(108, panelBottom - 23),
                Math.max(1, sidebarWidth - 8), 20);
        Rect catalog = new Rect(sidebarX + 4, 100, Math.max(1, sidebarWidth - 8),
                Math.max(1, sidebarFooter.y - 6 - 100));
        Rect toolbar = new Rect(workspaceX + 4, 83, Math.max(1, workspaceWidth - 8), 20);
        // Without related skills the content starts at 86, inside the toolbar's 83..103 band; with
        // them it starts at 108.
        int contentTop = hasRelatedSkills ? toolbar.bottom() + 5 : 86;
        // The input row at footerTop and the buttons 24 px lower end 2 px above panelBottom;
        // fullWorkspace lets content extend over this footer.
        int footerTop = panelBottom - 46;
        int contentBottom = fullWorkspace ? panelBottom - 6 : footerTop - 4;
        Rect content = new Rect(workspaceX + 4, contentTop, Math.max(1, workspaceWidth - 8),
                Math.max(1, contentBottom - contentTop));
        Rect input = new Rect(workspaceX + 4, footerTop, Math.max(1, workspaceWidth - 8), 20);
        // Restore takes the remainder after halfWidth, so odd widths still end 4 px inside the
        // workspace; width 256 gives two 122 px buttons at x 140 and 266.
        int halfWidth = Math.max(1, (workspaceWidth - 12) / 2);
        Rect save = new Rect(workspaceX + 4, footerTop + 24, halfWidth, 20);
        Rect restore = new Rect(workspaceX + 8 + halfWidth, footerTop + 24,
                Math.max(1, workspaceWidth - 12 - halfWidth), 20);
        return new PanelLayout(sidebar, workspace, catalog, content, input, save, restore,
                toolbar, sidebarFooter, height - 15);
    }

    /**
     * Compact builder for heights under 260: 4 px margins, 16 px controls, panel tops at 38, and
     * fewer values floored at 1 than in the desktop builder.
     */
    private static PanelLayout compact(int width, int height, boolean hasRelatedSkills,
                                       boolean fullWorkspace) {
        int outerMargin = 4;
        int columnGap = 4;
        int sidebarWidth = Math.min(Math.clamp(width * 30 / 100, 108, 260), Math.max(72, width - 168));
        int sidebarX = outerMargin;
        int workspaceX = sidebarX + sidebarWidth + columnGap;
        int workspaceWidth = width - outerMargin - workspaceX;
        int panelBottom = height - 16;
        int footerTop = panelBottom - 38;
        Rect sidebar = new Rect(sidebarX, 38, sidebarWidth, panelBottom - 38);
        Rect workspace = new Rect(workspaceX, 38, workspaceWidth, panelBottom - 38);
        Rect sidebarFooter = new Rect(sidebarX + 4, panelBottom - 18, sidebarWidth - 8, 16);
        Rect catalog = new Rect(sidebarX + 4, 78, sidebarWidth - 8,
                Math.max(1, sidebarFooter.y - 4 - 78));
        Rect toolbar = new Rect(workspaceX + 4, 54, workspaceWidth - 8, 16);
        int contentTop = hasRelatedSkills ? 72 : 56;
        int contentBottom = fullWorkspace ? panelBottom - 4 : footerTop - 13;
        Rect content = new Rect(workspaceX + 4, contentTop, workspaceWidth - 8,
                Math.max(1, contentBottom - contentTop));
        Rect input = new Rect(workspaceX + 4, footerTop, workspaceWidth - 8, 16);
        int halfWidth = (workspaceWidth - 12) / 2;
        Rect save = new Rect(workspaceX + 4, footerTop + 20, halfWidth, 16);
        Rect restore = new Rect(workspaceX + 8 + halfWidth, footerTop + 20,
                workspaceWidth - 12 - halfWidth, 16);
        return new PanelLayout(sidebar, workspace, catalog, content, input, save, restore,
                toolbar, sidebarFooter, height - 12);
    }

    /**
     * Detects compact mode from the input height, which only the compact builder sets to 16. It
     * still holds on layouts derived by the later create and withNavigation, because both copy
     * input unchanged.
     */
    public boolean compact() { return input.height == 16; }
    /** Computes how many catalog rows fit in the sidebar. */
    public int catalogRows() { return Math.max(1, catalog.height / 28); }
    /** Computes how many fields fit in the content area. */
    public int fieldRows() { return Math.max(1, content.height / 24); }
    public int skillRows() { return Math.max(1, content.height / 28); }

    /** Moves the catalog top for the source selector and leaves room above the editor. */
    public static PanelLayout create(int width, int height, boolean hasRelatedSkills,
                                     boolean fullWorkspace, boolean sourceExpanded) {
        // Only catalog and content are replaced. The desktop catalog top becomes 80 or 100 and
        // ends 5 px above the footer, and non-full content ends 17 px above the input (13 in
        // compact) rather than 4.
        PanelLayout base = create(width, height, hasRelatedSkills, fullWorkspace);
        int catalogY = base.compact()
                ? (sourceExpanded ? 78 : 60)
                : (sourceExpanded ? 100 : 80);
        Rect catalog = new Rect(base.catalog.x, catalogY, base.catalog.width,
                Math.max(1, base.sidebarFooter.y - (base.compact() ? 4 : 5) - catalogY));
        Rect content = fullWorkspace ? base.content : new Rect(base.content.x, base.content.y,
                base.content.width, Math.max(1, base.input.y - (base.compact() ? 13 : 17) - base.content.y));
        return new PanelLayout(base.sidebar, base.workspace, catalog, content, base.input, base.save,
                base.restore, base.toolbar, base.sidebarFooter, base.statusY);
    }

    /**
     * Applies the top navigation inset after all lower regions have been
     * measured, shifting the sidebar, workspace, catalog, toolbar and content
     * by the same offset.
     */
    public static PanelLayout withNavigation(int width, int height, boolean hasRelatedSkills,
                                             boolean fullWorkspace, boolean sourceExpanded) {
        // The offset is the header's contentTop minus the base top. At 400x300 two tab rows give
        // contentTop 78 and offset 24, while at width 700 one row gives 54 and offset 0.
        PanelLayout base = create(width, height, hasRelatedSkills, fullWorkspace, sourceExpanded);
        PanelNavigationLayout navigation = PanelNavigationLayout.create(width, height);
        int offset = navigation.contentTop() - base.sidebar.y;
        // Tops move down by the offset and heights shrink by the same amount, so bottoms stay
        // fixed; catalog and content also keep their bottoms but keep at least 24 px of height.
        Rect sidebar = new Rect(base.sidebar.x, navigation.contentTop(), base.sidebar.width,
                base.sidebar.height - offset);
        Rect workspace = new Rect(base.workspace.x, navigation.contentTop(), base.workspace.width,
                base.workspace.height - offset);
        Rect catalog = new Rect(base.catalog.x, base.catalog.y + offset, base.catalog.width,
                Math.max(24, base.catalog.height - offset));
        Rect toolbar = new Rect(base.toolbar.x, base.toolbar.y + offset, base.toolbar.width,
                base.toolbar.height);
        int contentTop = base.content.y + offset;
        if (base.compact() && hasRelatedSkills) {
            // Keep related-skill source controls in the header band instead of
            // letting them vertically overflow into the list area.
            toolbar = new Rect(workspace.right() - 86, navigation.contentTop() + 2, 82, 16);
            // Content starts 2 px below that 16 px toolbar, which ends 4 px inside the workspace's
            // right edge.
            contentTop = navigation.contentTop() + 20;
        }
        Rect content = new Rect(base.content.x, contentTop, base.content.width,
                Math.max(24, base.content.bottom() - contentTop));
        return new PanelLayout(sidebar, workspace, catalog, content, base.input, base.save,
                base.restore, toolbar, base.sidebarFooter, base.statusY);
    }
}
