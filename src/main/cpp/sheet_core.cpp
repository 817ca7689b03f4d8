// libsheet_core: the native side of cn.privelix.dtkzs.sheetdetector.SharedSheetCore.
//
// Five JNI entry points share one set of rules: ArUco marker detection (DICT_4X4_50), the
// preview stabilizer, the fill classifier and template recognition of a photographed sheet.
// A Mat address from Java is a cv::Mat* of the same OpenCV that the Java API wraps.

#include <jni.h>

#include <opencv2/aruco.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <nlohmann/json.hpp>

#include <algorithm>
#include <array>
#include <cmath>
#include <cstdio>
#include <map>
#include <string>
#include <utility>
#include <vector>

namespace {

using Json = nlohmann::json;

// DetectionStabilizer's limits.
constexpr int REQUIRED_STABLE_FRAMES = 2;
constexpr double STABLE_CONFIDENCE = 0.30;
constexpr double MIN_STABLE_IOU = 0.70;
constexpr double RECOVERY_CONFIDENCE = 0.30;
constexpr double RECOVERY_IOU = 0.58;
constexpr double MAX_STABLE_CORNER_DRIFT = 0.08;
constexpr double MAX_STABLE_MARKER_DRIFT = 0.07;
constexpr double RECOVERY_MARKER_DRIFT = 0.10;
constexpr double MAX_BLEND_CORNER_DISTANCE = 0.18;
constexpr double MAX_BLEND_MARKER_DISTANCE = 0.14;

// AnswerFillClassifier's rules.
constexpr double SINGLE_MIN_GAP = 0.08;
constexpr double MULTIPLE_FILL_FLOOR = 0.55;
constexpr double PRINT_CONTRAST = 0.22;
const std::string LABELS = "ABCDEFGH";

// The long sides TemplateAnswerRecognizer sets on its detector; recognize searches at these.
const std::vector<int> RECOGNIZE_LONG_SIDES = {1200, 1800, 2600};

/** A marker in image pixels: id, Hamming distance of its read bits, corners as the detector orders them. */
struct Marker {
    int id;
    int hamming;
    std::array<cv::Point2f, 4> corners;
};

/** 4x4 markers: ArucoMarkerDetector's score falls to 0 at 16 wrong bits, the whole code of a 4x4 marker. */
const cv::Ptr<cv::aruco::Dictionary>& dictionary() {
    static const auto dict = cv::aruco::getPredefinedDictionary(cv::aruco::DICT_4X4_50);
    return dict;
}

cv::Mat toGray(const cv::Mat& image) {
    if (image.channels() == 1) return image;
    cv::Mat gray;
    cv::cvtColor(image, gray, image.channels() == 4 ? cv::COLOR_BGRA2GRAY : cv::COLOR_BGR2GRAY);
    return gray;
}

/**
 * Reads the marker's bit grid as the detector does (warp to cells, Otsu, majority of each cell's
 * centre, white = 1) and counts how far it is from the dictionary code of its id.
 */
int hammingOf(const cv::Mat& gray, const std::vector<cv::Point2f>& quad, int id) {
    const auto& dict = *dictionary();
    const int cell = 8, cells = dict.markerSize + 2, side = cells * cell, margin = 1;
    const std::vector<cv::Point2f> square = {{0.f, 0.f}, {side - 1.f, 0.f}, {side - 1.f, side - 1.f}, {0.f, side - 1.f}};
    cv::Mat patch;
    cv::warpPerspective(gray, patch, cv::getPerspectiveTransform(quad, square), {side, side}, cv::INTER_NEAREST);
    cv::threshold(patch, patch, 125, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::Mat bits(dict.markerSize, dict.markerSize, CV_8UC1);
    for (int y = 0; y < dict.markerSize; ++y) {
        for (int x = 0; x < dict.markerSize; ++x) {
            const cv::Mat inner = patch(cv::Rect((x + 1) * cell + margin, (y + 1) * cell + margin, cell - 2 * margin, cell - 2 * margin));
            bits.at<uchar>(y, x) = cv::countNonZero(inner) * 2 > static_cast<int>(inner.total()) ? 1 : 0;
        }
    }
    return dict.getDistanceToId(bits, id, true);
}

/**
 * Finds markers at each working long side (none: the image as it is), maps them back to image
 * pixels and keeps one marker per id, the one read with the fewest wrong bits.
 */
std::map<int, Marker> detectMarkers(const cv::Mat& image, const std::vector<int>& longSides) {
    const cv::Mat gray = toGray(image);
    const auto params = cv::aruco::DetectorParameters::create();
    params->cornerRefinementMethod = cv::aruco::CORNER_REFINE_SUBPIX;
    // A 4x4 code may correct its one bit only at rate 1 (the default 0.6 rounds it to none), so a
    // marker with one smudged cell is still found and its Hamming distance says so.
    params->errorCorrectionRate = 1.0;
    const double longSide = std::max(gray.cols, gray.rows);
    std::vector<double> scales;
    for (int side : longSides) if (side > 0) scales.push_back(side / longSide);
    if (scales.empty()) scales.push_back(1.0);

    std::map<int, Marker> found;
    for (double scale : scales) {
        cv::Mat scaled = gray;
        if (scale != 1.0) cv::resize(gray, scaled, {}, scale, scale, scale < 1.0 ? cv::INTER_AREA : cv::INTER_LINEAR);
        std::vector<std::vector<cv::Point2f>> corners;
        std::vector<int> ids;
        cv::aruco::detectMarkers(scaled, dictionary(), corners, ids, params);
        for (size_t i = 0; i < ids.size(); ++i) {
            Marker marker{ids[i], hammingOf(scaled, corners[i], ids[i]), {}};
            // Pixel centres line up across scales: (p + 0.5) / scale - 0.5.
            for (int k = 0; k < 4; ++k) {
                marker.corners[k] = {static_cast<float>((corners[i][k].x + 0.5) / scale - 0.5),
                                     static_cast<float>((corners[i][k].y + 0.5) / scale - 0.5)};
            }
            const auto known = found.find(marker.id);
            if (known == found.end() || marker.hamming < known->second.hamming) found[marker.id] = marker;
        }
    }
    return found;
}

/** Mean distance between matching x,y pairs. */
double averagePointDistance(const double* a, const double* b, int pairs) {
    double sum = 0.0;
    for (int i = 0; i < pairs; ++i) sum += std::hypot(a[2 * i] - b[2 * i], a[2 * i + 1] - b[2 * i + 1]);
    return sum / pairs;
}

/** Left, top, right, bottom of four x,y corners. */
std::array<double, 4> boundingRect(const double* c) {
    return {std::min({c[0], c[2], c[4], c[6]}), std::min({c[1], c[3], c[5], c[7]}),
            std::max({c[0], c[2], c[4], c[6]}), std::max({c[1], c[3], c[5], c[7]})};
}

double iou(const std::array<double, 4>& a, const std::array<double, 4>& b) {
    const double inter = std::max(0.0, std::min(a[2], b[2]) - std::max(a[0], b[0])) *
                         std::max(0.0, std::min(a[3], b[3]) - std::max(a[1], b[1]));
    const double unite = std::max(0.0, a[2] - a[0]) * std::max(0.0, a[3] - a[1]) +
                         std::max(0.0, b[2] - b[0]) * std::max(0.0, b[3] - b[1]) - inter;
    return unite <= 0.0 ? 0.0 : inter / unite;
}

/**
 * updateStable's count for a frame that follows `previous` (the last output), with the points in
 * `out` blended as stabilizeCornersOnly blends them: within the blend distance they move only
 * part way (less once stable) towards the new frame.
 */
int followFrames(const std::vector<double>& previous, std::vector<double>& out, double confidence) {
    const int previousFrames = static_cast<int>(previous[16]);
    const double weight = previousFrames >= REQUIRED_STABLE_FRAMES ? 0.35 : 0.48;
    const double cornerDrift = averagePointDistance(previous.data(), out.data(), 4);
    const double markerDrift = averagePointDistance(previous.data() + 8, out.data() + 8, 4);
    for (int i = 0; i < 16; ++i) {
        const bool blend = i < 8 ? cornerDrift < MAX_BLEND_CORNER_DISTANCE : markerDrift < MAX_BLEND_MARKER_DISTANCE;
        if (blend) out[i] = previous[i] * (1.0 - weight) + out[i] * weight;
    }
    const double rectIou = iou(boundingRect(previous.data()), boundingRect(out.data()));
    if (confidence >= STABLE_CONFIDENCE && rectIou >= MIN_STABLE_IOU &&
        cornerDrift <= MAX_STABLE_CORNER_DRIFT && markerDrift <= MAX_STABLE_MARKER_DRIFT) {
        return previousFrames + 1;
    }
    if (confidence >= RECOVERY_CONFIDENCE && rectIou >= RECOVERY_IOU && markerDrift <= RECOVERY_MARKER_DRIFT) return 1;
    return 0;
}

/**
 * DetectionStabilizer's marker path: current = 8 corner + 8 marker-centre values, previous = the
 * last output or empty. Returns 18 values: corners, centres, stable-frame count, stable flag.
 */
std::vector<double> stabilize(const std::vector<double>& current, const std::vector<double>& previous, double confidence) {
    if (current.size() != 16) return {};
    std::vector<double> out(current);
    out.resize(18);
    // The first frame after a reset counts 1 and is taken as it is.
    const int frames = previous.size() == 18 ? followFrames(previous, out, confidence) : 1;
    out[16] = frames;
    out[17] = frames >= REQUIRED_STABLE_FRAMES ? 1.0 : 0.0;
    return out;
}

/** Printed-ink level of unfilled cells: the median of the lower half, so a minority of filled cells can't lift it. */
double baseline(std::vector<double> ratios) {
    if (ratios.empty()) return 0.0;
    std::sort(ratios.begin(), ratios.end());
    const size_t half = (ratios.size() + 1) / 2;
    return half % 2 ? ratios[half / 2] : (ratios[half / 2 - 1] + ratios[half / 2]) / 2.0;
}

double multipleThreshold(double printedInk) { return std::max(MULTIPLE_FILL_FLOOR, printedInk + PRINT_CONTRAST); }

/**
 * One question's pick and confidence (0..1). Single choice: the fullest cell, only when it clears
 * the runner-up by SINGLE_MIN_GAP and the printed ink by PRINT_CONTRAST, else "". Multiple choice:
 * every cell at or above multipleThreshold, in label order.
 */
std::pair<std::string, double> classify(const std::vector<std::string>& labels, const std::vector<double>& ratios, bool multiple, double printedInk) {
    if (ratios.empty()) return {"", 0.0};
    // Like AnswerFillClassifier.labelAt: missing labels fall back to A..H, then "?".
    const auto labelAt = [&](size_t i) {
        return i < labels.size() ? labels[i] : i < LABELS.size() ? std::string(1, LABELS[i]) : std::string("?");
    };
    if (multiple) {
        // Confidence: how clearly the closest cell sits on its side of the threshold.
        const double threshold = multipleThreshold(printedInk);
        std::string picks;
        double margin = 1.0;
        for (size_t i = 0; i < ratios.size(); ++i) {
            if (ratios[i] >= threshold) picks += labelAt(i);
            margin = std::min(margin, std::abs(ratios[i] - threshold) / PRINT_CONTRAST);
        }
        return {picks, std::clamp(margin, 0.0, 1.0)};
    }
    std::vector<size_t> order(ratios.size());
    for (size_t i = 0; i < order.size(); ++i) order[i] = i;
    std::stable_sort(order.begin(), order.end(), [&](size_t a, size_t b) { return ratios[a] > ratios[b]; });
    const double best = ratios[order[0]];
    const double second = order.size() > 1 ? ratios[order[1]] : printedInk;
    // Confidence: the lead over the nearer of runner-up and printed ink, out of the ink range left.
    const double lead = best - std::max(second, printedInk);
    const double confidence = std::clamp(lead / std::max(1e-6, 1.0 - printedInk), 0.0, 1.0);
    const bool picked = best - second >= SINGLE_MIN_GAP && best - printedInk >= PRINT_CONTRAST;
    return {picked ? labelAt(order[0]) : "", confidence};
}

/** A template box in canvas pixels. */
cv::Rect boxOf(const Json& box) {
    return {static_cast<int>(std::lround(box.at("x").get<double>())), static_cast<int>(std::lround(box.at("y").get<double>())),
            static_cast<int>(std::lround(box.at("width").get<double>())), static_cast<int>(std::lround(box.at("height").get<double>()))};
}

/** Share of ink pixels inside a box (clipped to the canvas). */
double fillRatio(const cv::Mat& ink, const cv::Rect& box) {
    const cv::Rect inside = box & cv::Rect(0, 0, ink.cols, ink.rows);
    return inside.area() == 0 ? 0.0 : cv::countNonZero(ink(inside)) / static_cast<double>(inside.area());
}

std::string failure(const std::string& reason) { return Json{{"success", 0}, {"reason", reason}}.dump(); }

/**
 * Template recognition: warps the sheet so the centres of markers 0, 1, 3, 2 land on the
 * canvas corners (ArucoSheetLocator's order), writes the warp as JPEG, classifies every question
 * against one page baseline and reads the student-number grid. The digit model is not read:
 * the number comes from the bubble grid alone.
 */
std::string recognize(const cv::Mat& image, const std::string& templateJson, const std::string& outputPath, const std::string& /*model*/) {
    const Json tpl = Json::parse(templateJson, nullptr, false);
    if (tpl.is_discarded() || !tpl.is_object()) return failure("template_invalid");
    const int width = static_cast<int>(std::lround(tpl.value("width", 0.0)));
    const int height = static_cast<int>(std::lround(tpl.value("height", 0.0)));
    if (width <= 0 || height <= 0 || !tpl.contains("questions")) return failure("template_invalid");

    const auto markers = detectMarkers(image, RECOGNIZE_LONG_SIDES);
    std::vector<cv::Point2f> source;
    for (int id : {0, 1, 3, 2}) {
        const auto marker = markers.find(id);
        if (marker == markers.end()) return failure("aruco_markers_incomplete");
        const auto& c = marker->second.corners;
        source.push_back((c[0] + c[1] + c[2] + c[3]) * 0.25f);
    }
    const std::vector<cv::Point2f> target = {{0.f, 0.f}, {width - 1.f, 0.f}, {width - 1.f, height - 1.f}, {0.f, height - 1.f}};
    cv::Mat warp;
    cv::warpPerspective(image, warp, cv::getPerspectiveTransform(source, target), {width, height});
    if (!cv::imwrite(outputPath, warp, {cv::IMWRITE_JPEG_QUALITY, 92})) return failure("warp_write_failed");

    // Ink = darker than its surroundings, so uneven light across the photo doesn't read as fill.
    cv::Mat ink;
    cv::adaptiveThreshold(toGray(warp), ink, 255, cv::ADAPTIVE_THRESH_MEAN_C, cv::THRESH_BINARY_INV,
                          std::max(31, std::min(width, height) / 8) | 1, 15);

    struct Question { int no; bool multiple; std::vector<std::string> labels; std::vector<double> ratios; Json rects; };
    std::vector<Question> questions;
    std::vector<double> page;
    for (const auto& q : tpl.at("questions")) {
        Question question{static_cast<int>(std::lround(q.at("questionNo").get<double>())), q.value("multiple", 0.0) != 0.0, {}, {}, Json::array()};
        for (const auto& option : q.at("options")) {
            const cv::Rect box = boxOf(option);
            question.labels.push_back(option.at("label").get<std::string>());
            question.ratios.push_back(fillRatio(ink, box));
            question.rects.push_back({{"x", box.x}, {"y", box.y}, {"width", box.width}, {"height", box.height}});
        }
        page.insert(page.end(), question.ratios.begin(), question.ratios.end());
        questions.push_back(std::move(question));
    }
    const double printedInk = baseline(page);
    Json answers = Json::array();
    for (const auto& q : questions) {
        const auto [answer, confidence] = classify(q.labels, q.ratios, q.multiple, printedInk);
        answers.push_back({{"questionNo", q.no}, {"answer", answer}, {"confidence", confidence}, {"optionRects", q.rects}});
    }

    // Student number: one row of digit boxes 0..9 per position, each row a single choice against
    // the grid's own baseline; any undecided row leaves the number empty.
    std::string studentNo;
    std::vector<std::vector<double>> rows;
    for (const auto& row : tpl.value("studentNo", Json::array())) {
        rows.emplace_back();
        for (const auto& box : row) rows.back().push_back(fillRatio(ink, boxOf(box)));
    }
    const bool anyEmptyRow = std::any_of(rows.begin(), rows.end(), [](const auto& r) { return r.empty(); });
    if (!rows.empty() && !anyEmptyRow) {
        std::vector<double> cells;
        for (const auto& r : rows) cells.insert(cells.end(), r.begin(), r.end());
        const double gridInk = baseline(cells);
        for (const auto& r : rows) {
            std::vector<std::string> digits;
            for (size_t d = 0; d < r.size(); ++d) digits.push_back(std::to_string(d));
            const std::string digit = classify(digits, r, false, gridInk).first;
            if (digit.empty()) {
                studentNo.clear();
                break;
            }
            studentNo += digit;
        }
    }
    return Json{{"success", 1}, {"answers", answers}, {"warpWidth", width}, {"warpHeight", height}, {"studentNo", studentNo}}.dump();
}

// ---- JNI glue: copy arrays in and out, and turn C++ exceptions into Java RuntimeExceptions ----

std::vector<double> fromJava(JNIEnv* env, jdoubleArray array) {
    std::vector<double> values(env->GetArrayLength(array));
    env->GetDoubleArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    return values;
}

jdoubleArray toJava(JNIEnv* env, const std::vector<double>& values) {
    jdoubleArray array = env->NewDoubleArray(static_cast<jsize>(values.size()));
    env->SetDoubleArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    return array;
}

std::string fromJava(JNIEnv* env, jstring text) {
    const char* chars = env->GetStringUTFChars(text, nullptr);
    std::string value(chars);
    env->ReleaseStringUTFChars(text, chars);
    return value;
}

void throwJava(JNIEnv* env, const std::exception& error) {
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), error.what());
}

}  // namespace

extern "C" {

JNIEXPORT jdoubleArray JNICALL
Java_cn_privelix_dtkzs_sheetdetector_SharedSheetCore_detect(JNIEnv* env, jobject, jlong matAddress, jintArray longSides) {
    try {
        std::vector<int> sides(env->GetArrayLength(longSides));
        env->GetIntArrayRegion(longSides, 0, static_cast<jsize>(sides.size()), sides.data());
        std::vector<double> values;
        for (const auto& [id, marker] : detectMarkers(*reinterpret_cast<cv::Mat*>(matAddress), sides)) {
            values.push_back(id);
            values.push_back(marker.hamming);
            for (const auto& corner : marker.corners) {
                values.push_back(corner.x);
                values.push_back(corner.y);
            }
        }
        return toJava(env, values);
    } catch (const std::exception& error) {
        throwJava(env, error);
        return nullptr;
    }
}

JNIEXPORT jstring JNICALL
Java_cn_privelix_dtkzs_sheetdetector_SharedSheetCore_recognize(JNIEnv* env, jobject, jlong matAddress, jstring templateJson, jstring outputPath, jstring model) {
    std::string reply;
    try {
        reply = recognize(*reinterpret_cast<cv::Mat*>(matAddress), fromJava(env, templateJson), fromJava(env, outputPath), fromJava(env, model));
    } catch (const Json::exception&) {
        // A template whose fields are missing or of the wrong type.
        reply = failure("template_invalid");
    } catch (const std::exception& error) {
        reply = failure(error.what());
    }
    return env->NewStringUTF(reply.c_str());
}

JNIEXPORT jdouble JNICALL
Java_cn_privelix_dtkzs_sheetdetector_SharedSheetCore_baseline(JNIEnv* env, jobject, jdoubleArray ratios) {
    return baseline(fromJava(env, ratios));
}

JNIEXPORT jobjectArray JNICALL
Java_cn_privelix_dtkzs_sheetdetector_SharedSheetCore_classify(JNIEnv* env, jobject, jobjectArray labels, jdoubleArray ratios, jboolean multiple, jdouble printedInk) {
    std::vector<std::string> names;
    for (jsize i = 0; i < env->GetArrayLength(labels); ++i) {
        auto label = static_cast<jstring>(env->GetObjectArrayElement(labels, i));
        names.push_back(fromJava(env, label));
        env->DeleteLocalRef(label);
    }
    const auto [answer, confidence] = classify(names, fromJava(env, ratios), multiple == JNI_TRUE, printedInk);
    char text[32];
    std::snprintf(text, sizeof text, "%.3f", confidence);
    jobjectArray result = env->NewObjectArray(2, env->FindClass("java/lang/String"), nullptr);
    env->SetObjectArrayElement(result, 0, env->NewStringUTF(answer.c_str()));
    env->SetObjectArrayElement(result, 1, env->NewStringUTF(text));
    return result;
}

JNIEXPORT jdoubleArray JNICALL
Java_cn_privelix_dtkzs_sheetdetector_SharedSheetCore_stabilize(JNIEnv* env, jobject, jdoubleArray current, jdoubleArray previous, jdouble confidence) {
    return toJava(env, stabilize(fromJava(env, current), fromJava(env, previous), confidence));
}

}  // extern "C"
