/*
 * Page-number arithmetic and layout math for a reader that shows either one page or a two-page
 * spread. The filter helpers trim page collections to 1..maxPage. The navigation checks decide
 * whether a step of one or two pages stays inside the book. The spread helpers map a target page
 * or a spread index to the pair of pages shown together; when the book-start flag is set, spreads
 * begin on even numbers (0/1, 2/3), and otherwise on odd numbers (1/2, 3/4). The fit helpers read
 * the live screen size from DisplayUtils and return offsets, sizes and scales packed into float
 * arrays, while cache questions go through hasCachedPageFile.
 */
package com.bravano.vvportal.helper;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.error.SdCardNotMountedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class PageLayout {
    /**
     * Returns a new list of the pages within 1..maxPage, in their original order and keeping
     * duplicates; null or empty input gives an empty list. Example: [0, 3, 5, 3] with maxPage 4
     * gives [3, 3].
     */
    public static ArrayList<Integer> keepPagesInRange(ArrayList<Integer> pages, int maxPage) {
        ArrayList<Integer> ret = new ArrayList<>();
        if (pages != null && !pages.isEmpty()) {
            for (int i = 0; i < pages.size(); i++) {
                Integer page = pages.get(i);

                if (page > 0 && page <= maxPage) {
                    ret.add(page);
                }
            }
        }
        return ret;
    }

    /**
     * Set form of keepPagesInRange: it builds a new set and leaves the argument unchanged, and
     * null or empty input gives an empty set.
     */
    public static HashSet<Integer> filterPageSet(HashSet<Integer> pages, int maxPage) {
        HashSet<Integer> ret = new HashSet<>();
        if (pages != null && !pages.isEmpty()) {
            for (Integer page : pages) {
                if (page > 0 && page <= maxPage) {
                    ret.add(page);
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new set holding allPages minus prefetchingPagesList, for example {1,2,3} minus {2}
     * gives {1,3}. A null allPages gives an empty set, and a null or empty second set gives a
     * plain copy of allPages.
     */
    public static HashSet<Integer> subtractPages(HashSet<Integer> allPages, HashSet<Integer> prefetchingPagesList) {
        HashSet<Integer> pages = new HashSet<>();

        if (allPages != null) {
            if (prefetchingPagesList != null) {
                if (prefetchingPagesList.isEmpty()) {
                    pages.addAll(allPages);
                } else {
                    for (int i : allPages) {
                        if (!prefetchingPagesList.contains(i)) {
                            pages.add(i);
                        }
                    }
                }
            } else {
                pages.addAll(allPages);
            }
        }
        return pages;
    }

    /**
     * Compares the h/w ratio against a box whose long side is the larger of the screen's and the
     * point's long sides, and whose short side is the larger of their short sides. It returns true
     * when the ratio scaled onto the long side still fits the short side. Otherwise it compares
     * the relative overshoot x against the relative shortfall y. Example on a 1080x1920 screen
     * with point (1080,1920) and w=1000, h=1500: x1=2880 and y1=1620, so x=0.625 and y≈0.185,
     * which gives false. With h=500, x1=960 ≤ 1080, which gives true.
     */
    public static boolean isRatioCloseToScreen(int w, int h, Point point) {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics2();
        float sw = dm.widthPixels;
        float sh = dm.heightPixels;

        float sMax = Math.max(sw, sh);
        float sMin = Math.min(sw, sh);

        float thisMax = Math.max(point.x, point.y);
        float thisMin = Math.min(point.x, point.y);

        float max = Math.max(thisMax, sMax);
        float min = Math.max(thisMin, sMin);

        float ratio = ((float) h / w);

        float x1 = ratio * max;
        float y1 = ratio * min;

        // When the ratio times the long side does not exceed the short side, the shape counts as
        // close to the screen without further checks.
        if (x1 <= min) {
            return true;
        } else if (y1 >= max) {
            return false;
        } else {
            float x = (x1 - min) / x1;
            float y = (max - y1) / y1;
            if (x < y) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The page must lie in 1..pageCount. In strict mode the last page is also rejected, because
     * after the range check targetPage >= pageCount can only mean targetPage == pageCount.
     */
    public static boolean isValidPageTarget(int pageCount, int targetPage, boolean strict) {
        if (!isPageNumberValid(pageCount, targetPage))
            return false;
        if (strict && targetPage >= pageCount)
            return false;
        return true;
    }

    /**
     * Applies the same range and strict rules as isValidPageTarget and then requires the cached HD
     * image file. The storage check runs last, so pages out of range never touch the file system.
     */
    public static boolean isPageAvailable(int bookId, int pageNum, boolean strict, int pageCount) {
        if (!isPageNumberValid(pageCount, pageNum))
            return false;
        if (strict && pageNum == pageCount)
            return false;
        if (!hasCachedPageFile(bookId, pageNum))
            return false;

        return true;
    }

    /**
     * A single step is allowed only if the page it lands on stays within 1..pageCount; currentPage
     * itself is not validated.
     */
    public static boolean canStepPage(boolean nextPage, int currentPage, int pageCount) {
        if (nextPage) {
            if (currentPage + 1 > pageCount)
                return false;
        } else {
            if (currentPage - 1 < 1)
                return false;
        }
        return true;
    }

    /**
     * In double mode, where singlePageMode is not set, the page matches if it is either page of
     * the spread. In any other mode only firstPage counts and secondPage is ignored.
     */
    public static boolean isPageOnSpread(boolean doublePageMode, boolean singlePageMode, int firstPage, int secondPage, int page) {
        if (doublePageMode && !singlePageMode) {
            if (page == firstPage)
                return true;
            if (page == secondPage)
                return true;
        } else if (page == firstPage) {
            return true;
        }
        return false;
    }

    /**
     * In single mode, or when isFirstPage is set, the move is one page within 1..pageCount. In
     * double mode the move is two pages, and updatePage only changes the backward floor. Example
     * with currentPage 2 moving back: with updatePage the result is 0, which passes; without it 0
     * < 1 fails.
     */
    public static boolean canMovePages(boolean nextPage, boolean doublePageMode, boolean isFirstPage, boolean updatePage, int pageCount, int currentPage) {
        if (!doublePageMode || isFirstPage) {
            if (nextPage) {
                if (currentPage + 1 > pageCount)
                    return false;
            } else {
                if (currentPage - 1 < 1)
                    return false;
            }
        } else {
            if (updatePage) {
                if (nextPage) {
                    if (currentPage + 2 > pageCount)
                        return false;
                } else {
                    if (currentPage - 2 < 0)
                        return false;
                }
            } else {
                if (nextPage) {
                    if (currentPage + 2 > pageCount)
                        return false;
                } else {
                    if (currentPage - 2 < 1)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Fits one page, and two pages side by side, into the screen while keeping the aspect ratio,
     * using the smaller of the horizontal and vertical scales, and centers each. Result layout:
     * [0..3] holds the single offset x, offset y, width and height; [4..7] holds the same for the
     * double spread; [8,9] holds the screen width and height; [10,11] holds the single and double
     * scales. Example with a 1080x1920 screen and a 600x800 page: single scale 1.8 gives 1080x1440
     * at (0,240), and double scale 0.9 gives 1080x720 at (0,600).
     */
    public static float[] computePageFitRects(int pageWidth, int pageHeight) {
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics2();
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        float scaleXSingle = width * 1.f / pageWidth;
        float scaleYSingle = height * 1.f / pageHeight;
        float scaleSingle;
        float singleRect_w;
        float singleRect_h;

        if (scaleXSingle > scaleYSingle) {
            scaleSingle = scaleYSingle;
            singleRect_w = pageWidth * scaleSingle;
            singleRect_h = pageHeight * scaleSingle;
        } else {
            scaleSingle = scaleXSingle;
            singleRect_w = pageWidth * scaleSingle;
            singleRect_h = pageHeight * scaleSingle;
        }

        float singleOffset_x = (width - singleRect_w) / 2;
        float singleOffset_y = (height - singleRect_h) / 2;

        // The horizontal scale for a spread divides the screen width by two page widths, because
        // both pages share it; the vertical scale uses one page height.
        float scaleXDouble = width / (pageWidth * 2);
        float scaleYDouble = height / pageHeight;
        float scaleDouble;
        float doubleRect_w;
        float doubleRect_h;

        if (scaleXDouble > scaleYDouble) {
            scaleDouble = scaleYDouble;
            doubleRect_w = pageWidth * 2 * scaleDouble;
            doubleRect_h = pageHeight * scaleDouble;
        } else {
            scaleDouble = scaleXDouble;
            doubleRect_w = pageWidth * 2 * scaleDouble;
            doubleRect_h = pageHeight * scaleDouble;
        }

        float doubleOffset_x = (width - doubleRect_w) / 2;
        float doubleOffset_y = (height - doubleRect_h) / 2;

        return new float[]{
                singleOffset_x, singleOffset_y, singleRect_w, singleRect_h,
                doubleOffset_x, doubleOffset_y, doubleRect_w, doubleRect_h,
                width, height,
                scaleSingle, scaleDouble
        };
    }

    /**
     * Scales the page so that its width fills the screen width and its height follows the same
     * factor; both offsets are always 0. Returns six floats: offset x and y, scaled width and
     * height, and screen width and height. Example: a 600x800 page on a 1080-pixel-wide screen
     * gives 1080x1440.
     */
    public static float[] computeScaledRect(int pageWidth, int pageHeight, float scale) {
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics2();
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        float scaleX = width / pageWidth;

        float scaledWidth = pageWidth * scaleX;
        float scaledHeight = pageHeight * scaleX;

        float offsetX = 0;
        float offsetY = 0;
        float screenWidth = width;
        float screenHeight = height;

        return new float[]{
                offsetX, offsetY,
                scaledWidth, scaledHeight,
                screenWidth, screenHeight,
        };
    }

    /**
     * Maps a spread index to its two page numbers. In double mode without the start flag, index 3
     * gives 7 and 8. In double mode with the start flag, index 3 gives 6 and 7, and index 0 gives
     * 0 and 1. In any other mode, index i gives i+1 and i+2.
     */
    public static int[] getSpreadPagePair(boolean doublePageMode, boolean singlePageMode, boolean isBookStartPage, int spreadIndex) {
        int page1;
        int page2;

        if (doublePageMode && !singlePageMode) {
            if (!isBookStartPage) {
                page1 = spreadIndex * 2 + 1;
                page2 = spreadIndex * 2 + 2;
            } else {
                page1 = spreadIndex * 2;
                page2 = page1 + 1;
            }
        } else {
            page1 = spreadIndex + 1;
            page2 = page1 + 1;
        }

        return new int[]{page1, page2};
    }

    public static int[] getSpreadPages(boolean doublePageMode, boolean singlePageMode, boolean isBookStartPage, int pageCount, int targetPage) {
        // Passes the target as currentPage too. In single mode the test targetToFormSpreadPage + 1
        // == currentPage can then never be true, so the target is used directly.
        return getSpreadPagesFromTarget(doublePageMode, singlePageMode, isBookStartPage, pageCount, targetPage, targetPage);
    }

    /**
     * Returns {left page, right page} of the spread that contains the target. In double mode the
     * target is first clamped to the bounds that isSpreadTargetValid checks and then moved onto
     * the spread start. In single mode the result is the clamped page and the page after it, so
     * the second value can be pageCount + 1.
     */
    public static int[] getSpreadPagesFromTarget(boolean doublePageMode, boolean isSinglePageMode, boolean isBookStartPage, int pageCount, int targetToFormSpreadPage, int currentPage) {
        int animTargetPage;
        int fixAnimTargetPage;

        if (doublePageMode && !isSinglePageMode) {
            if (isBookStartPage) {
                // Start-flag clamp: the target is held to 0..pageCount+1 when pageCount is even
                // and to 0..pageCount when it is odd, so that the last spread is a whole even/odd
                // pair.
                if (targetToFormSpreadPage < 0) {
                    animTargetPage = 0;
                } else if (pageCount % 2 == 0 && targetToFormSpreadPage > pageCount + 1) {
                    animTargetPage = pageCount + 1;
                } else if (pageCount % 2 == 1 && targetToFormSpreadPage > pageCount) {
                    animTargetPage = pageCount;
                } else {
                    animTargetPage = targetToFormSpreadPage;
                }

                //自适应页码对前页码
                if (animTargetPage % 2 == 0) {
                    fixAnimTargetPage = animTargetPage + 1;
                } else {
                    fixAnimTargetPage = animTargetPage;
                    animTargetPage--;
                }

            } else {
                if (targetToFormSpreadPage < 1) {
                    animTargetPage = 1;
                } else if (pageCount % 2 == 0 && targetToFormSpreadPage > pageCount) {
                    animTargetPage = pageCount;
                } else if (pageCount % 2 == 1 && targetToFormSpreadPage > pageCount + 1) {
                    animTargetPage = pageCount + 1;
                } else {
                    animTargetPage = targetToFormSpreadPage;
                }

                //自适应页码对前页码
                if (animTargetPage % 2 != 0) {
                    fixAnimTargetPage = animTargetPage + 1;
                } else {
                    fixAnimTargetPage = animTargetPage;
                    animTargetPage--;
                }
            }
        } else {
            // If the target is exactly the page before currentPage, the result stays on
            // currentPage: current 5 with target 4 gives [5,6].
            if (targetToFormSpreadPage + 1 == currentPage) {
                animTargetPage = currentPage;
            } else {
                animTargetPage = targetToFormSpreadPage;
            }

            if (animTargetPage < 1) {
                animTargetPage = 1;
            } else if (animTargetPage > pageCount) {
                animTargetPage = pageCount;
            }
            fixAnimTargetPage = animTargetPage + 1;
        }
        return new int[]{animTargetPage, fixAnimTargetPage};
    }

    public static int clampPage(int page, int pageCount) {
        // Forces the page into 1..pageCount. When pageCount is below 1, a page above it returns
        // pageCount itself, so the result can be under 1.
        return page < 1 ? 1 : (page > pageCount ? pageCount : page);
    }

    public static int getAdjacentPage(boolean nextPage, boolean doublePage, boolean singlePage, int currentPage) {
        // No bounds are applied here, so the result can fall outside the book; canMovePages checks
        // the same two-page or one-page step.
        if (doublePage && !singlePage) return nextPage ? currentPage + 2 : currentPage - 2;
        return nextPage ? currentPage + 1 : currentPage - 1;
    }

    /**
     * Inverse of getSpreadPagePair: it clamps the target like getSpreadPagesFromTarget and returns
     * the index whose pair contains it. Example without the start flag: 5 or 6 becomes 4, then 2,
     * and index 2 maps back to pages 5 and 6. With the start flag: 5 becomes 4, then 2, which maps
     * back to pages 4 and 5.
     */
    public static int getSpreadIndex(boolean doublePageMode, boolean singlePageMode, boolean isBookStartPage, int pageCount, int targetToFormSpreadPage) {
        int animTargetPage;

        if (doublePageMode && !singlePageMode) {
            if (isBookStartPage) {
                if (targetToFormSpreadPage < 0) {
                    animTargetPage = 0;
                } else if (pageCount % 2 == 0 && targetToFormSpreadPage > pageCount + 1) {
                    animTargetPage = pageCount + 1;
                } else if (pageCount % 2 == 1 && targetToFormSpreadPage > pageCount) {
                    animTargetPage = pageCount;
                } else {
                    animTargetPage = targetToFormSpreadPage;
                }

                //自适应页码对前页码
                if (animTargetPage % 2 != 0) {
                    animTargetPage--;
                }

            } else {
                if (targetToFormSpreadPage < 1) {
                    animTargetPage = 1;
                } else if (pageCount % 2 == 0 && targetToFormSpreadPage > pageCount) {
                    animTargetPage = pageCount;
                } else if (pageCount % 2 == 1 && targetToFormSpreadPage > pageCount + 1) {
                    animTargetPage = pageCount + 1;
                } else {
                    animTargetPage = targetToFormSpreadPage;
                }

                //自适应页码对前页码
                if (animTargetPage % 2 == 1) {
                    animTargetPage--;
                } else {
                    animTargetPage = animTargetPage - 2;
                }

            }
        } else {

            if (targetToFormSpreadPage < 1) {
                animTargetPage = 1;
            } else {
                if (targetToFormSpreadPage > pageCount) {
                    animTargetPage = pageCount;
                } else {
                    animTargetPage = targetToFormSpreadPage;
                }
            }

            // Single mode returns the clamped page minus one directly, so the halving at the end
            // applies only to double mode. Page 5 gives index 4, which maps back to pages 5 and 6.
            animTargetPage -= 1;
            return animTargetPage;
        }
        return animTargetPage / 2;
    }

    /**
     * Collects the pages near currentPage that a thumbnail load would need, split by cache state.
     * In landscape without single mode the window is currentPage-2..currentPage+3, and otherwise
     * it is currentPage-1..currentPage+1, both clamped to 1..pageCount. The returned list always
     * holds four lists in this order: uncached current, uncached after, uncached before, and
     * cached. Example in landscape with page 5 of 100 and nothing cached: before gets 3 and 4,
     * current gets 5, and after gets 6, 7 and 8.
     */
    public static ArrayList<ArrayList<Integer>> groupPagesForThumbs(int bookId, int currentPage, boolean singlePage, int pageCount) {
        ArrayList<ArrayList<Integer>> groupedUncachedPages = new ArrayList<>();
        ArrayList<Integer> uncachedCurrentPages = new ArrayList<>();
        ArrayList<Integer> uncachedAfterPages = new ArrayList<>();
        ArrayList<Integer> uncachedBeforePages = new ArrayList<>();
        ArrayList<Integer> cachedPages = new ArrayList<>();

        boolean land = DisplayUtils.isLandscape();
        int startPage;
        int endPage;
        if (land && !singlePage) {
            startPage = currentPage - 2;
            endPage = currentPage + 3;
        } else {
            startPage = currentPage - 1;
            endPage = currentPage + 1;
        }

        if (startPage < 1) {
            startPage = 1;
        }
        if (endPage > pageCount) {
            endPage = pageCount;
        }

        for (int i = startPage; i <= endPage; i++) {
            if (i <= 0 || i > pageCount) {
                continue;
            }

            // Each page in the window costs one storage lookup, so there are at most six lookups.
            if (!hasCachedPageFile(bookId, i)) {

                if (i < currentPage) {
                    uncachedBeforePages.add(i);

                } else if ((land && !singlePage && i > currentPage + 1) ||
                        i > currentPage) {

                    uncachedAfterPages.add(i);

                } else {
                    uncachedCurrentPages.add(i);
                }

            } else {
                cachedPages.add(i);
            }
        }

        // The lists are added in this fixed order, so callers rely on index positions 0 to 3.
        groupedUncachedPages.add(uncachedCurrentPages);
        groupedUncachedPages.add(uncachedAfterPages);
        groupedUncachedPages.add(uncachedBeforePages);
        groupedUncachedPages.add(cachedPages);

        return groupedUncachedPages;
    }

    /**
     * Returns true exactly when the clamps in getSpreadPagesFromTarget and getSpreadIndex would
     * leave the target unchanged. With the start flag the bounds are 0..pageCount+1 for an even
     * count and 0..pageCount for an odd one. Without it they are 1..pageCount for an even count
     * and 1..pageCount+1 for an odd one. Single mode uses 1..pageCount.
     */
    public static boolean isSpreadTargetValid(boolean doublePageMode, boolean singlePageMode, boolean isBookStartPage, int pageCount, int targetToFormSpreadPage) {
        if (doublePageMode && !singlePageMode) {
            if (isBookStartPage) {
                if (pageCount % 2 == 0) {
                    if (targetToFormSpreadPage < 0) {
                        return false;
                    } else if (targetToFormSpreadPage > pageCount + 1) {
                        return false;
                    }
                }
                if (pageCount % 2 == 1) {
                    if (targetToFormSpreadPage < 0) {
                        return false;
                    } else if (targetToFormSpreadPage > pageCount) {
                        return false;
                    }
                }
            } else {
                if (pageCount % 2 == 0) {
                    if (targetToFormSpreadPage < 1) {
                        return false;
                    } else if (targetToFormSpreadPage > pageCount) {
                        return false;
                    }
                }
                if (pageCount % 2 == 1) {
                    if (targetToFormSpreadPage < 1) {
                        return false;
                    } else if (targetToFormSpreadPage > pageCount + 1) {
                        return false;
                    }
                }
            }
        } else {
            if (targetToFormSpreadPage < 1) {
                return false;
            } else if (targetToFormSpreadPage > pageCount) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPageNumberValid(int pageCount, int pageNum) {
        // The range is inclusive at both ends, and a pageCount of 0 or less rejects every page.
        return pageNum >= 1 && pageNum <= pageCount;
    }

    /**
     * Reports false when storage is not mounted, when no file object is returned, when the file
     * does not exist, or when any exception is thrown; in the last case the stack trace is
     * printed. The check has no side effects, so it can be called repeatedly.
     */
    public static boolean hasCachedPageFile(int bookId, int pageNum) {
        try {
            if (!CacheFileUtils.isSdCardMounted()) return false;
            File cachedImg = CacheFileUtils.getHdImgFile(bookId, pageNum);
            return cachedImg != null && cachedImg.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
