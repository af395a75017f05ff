package io.valdavan.texture.resizer.manager;

import com.google.common.base.Strings;

import io.valdavan.texture.resizer.Parameters;
import io.valdavan.texture.resizer.beans.ImageGrid;
import io.valdavan.texture.resizer.beans.Margin;
import io.valdavan.texture.resizer.beans.Pixel;
import io.valdavan.texture.resizer.beans.Point;
import io.vavr.API;
import io.vavr.Lazy;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Tuple3;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Try;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchManager
{

	private static final Logger log = LoggerFactory.getLogger(BatchManager.class);

	/**
	 * @throws IOException
	 */
	public void execute(Parameters parameters) throws IOException
	{
		// On commence par lire toutes les images
		List<Path> images;
		try (Stream<Path> files = Files.list(parameters.getInputFolder()))
		{
			images = List.ofAll(files).filter(p -> p.toString().endsWith(".png"));
		}

		// On crée l'objet ImageGrid qui sera notre outil de manipulation d'image
		List<ImageGrid> imagesGrids = images
			.sortBy(Path::getFileName)
			.map(Path::toFile)
			.map(f -> Tuple.of(Try.of(() -> ImageIO.read(f)).get(), f.toPath()))
			.map(t -> ImageGrid.fromImage(t._1, t._2));

		// On fait remonter la plus grande image à la première place
		if (!parameters.isUseFirstImage())
		{
			// Rotating instead of sorting keeps the file-name order of neighbours, treating the
			// sequence as a cycle.
			imagesGrids = slideImagesToFirstMaxSize(imagesGrids);
		}

		// puis on agrandit la première image si on a des facteurs grandissement
		imagesGrids = resizeFirstImage(parameters, imagesGrids);

		// Init
		List<Tuple3<ImageGrid, Margin, Float>> bestMatches = List.empty();

		// On parcourt ensuite toutes la succession des images afin de calculer les
		// emplacements appropriés sur les images futures
		for (int i = 1; i < imagesGrids.size(); i++)
		{
			// The counter is padded to the width of the total so log lines line up, as in "
			// 7/120".
			log.info("Comparaison des images {}/{}", Strings.padStart(String.valueOf(i), String.valueOf(imagesGrids.length() - 1).length(), ' '), imagesGrids.length() - 1);

			// Les 2 photos actuels
			ImageGrid firstImage = imagesGrids.get(i - 1);
			ImageGrid secondImage = imagesGrids.get(i);

			// On prend celui qui est le moins large (si égal, il faut celui qui est le
			// moins haut)
			List<ImageGrid> coupleImages = List.of(firstImage, secondImage);
			// If one image is wider but less tall, neither can contain the other, so no margin
			// placement exists for the pair.
			boolean oddImage = firstImage.getWidth() < secondImage.getWidth() && firstImage.getHeight() > secondImage.getHeight()
				|| firstImage.getWidth() > secondImage.getWidth() && firstImage.getHeight() < secondImage.getHeight();

			if (oddImage)
			{
				API.TODO(String.format("Pour les images %s et %s, l'une d'elles est plus large que l'autre, mais moins haute que l'autre", firstImage.getPath(), secondImage.getPath()));
			}
			else
			{
				ImageGrid smallest = coupleImages.minBy(Comparator.comparingInt(ImageGrid::getWidth).thenComparingInt(ImageGrid::getHeight)).get();
				// Identity comparison picks the other element even when both grids are equal.
				ImageGrid tallest = coupleImages.filter(imageGrid -> imageGrid != smallest).get();

				// Puis on tente de trouver le meilleur positionnement afin de placer le
				// petit dans le grand en matchant au maximum les pixels possibles
				Tuple2<Margin, Float> bestMatch = findBestMatch(smallest, tallest);
				// The padded image replaces the original in the list, so the next pair compares
				// against this enlarged version and placements chain from image to image.
				ImageGrid smallestResized = smallest.apply(bestMatch._1);
				bestMatches = bestMatches.append(Tuple.of(smallestResized, bestMatch._1, bestMatch._2));

				// Enfin on change les images de la liste
				imagesGrids = replaceByResizedImage(imagesGrids, smallest, smallestResized);
			}
		}

		// On supprime toutes les colonnes et lignes trop grandes
		imagesGrids = trimImagesToBiggest(imagesGrids);

		// On affiche les marges
		displayMargins(bestMatches);

		// Enfin on écrit les images sur les sorties
		writeImages(parameters, imagesGrids);
	}

	/**
	 * Centrage de la première image par rapport aux images subséquentes et
	 * application des grandissements si nécessaires.
	 * 
	 * @param imagesGrids
	 * @return les imagesGrids modifiées
	 */
	private List<ImageGrid> resizeFirstImage(Parameters parameters, List<ImageGrid> imagesGrids)
	{
		// On va tout d'abord centrer la première image sur les dimensions maximales
		ImageGrid first = imagesGrids.get();
		// Integer division drops an odd pixel. A max height of 101 with a first height of 90 gives
		// 5 above and 5 below, so the result is 100. The max includes the first image, so the
		// value is never negative.
		int halfMaxHeight = (imagesGrids.map(ImageGrid::getHeight).max().get() - first.getHeight()) / 2;
		int halfMaxWidth = (imagesGrids.map(ImageGrid::getWidth).max().get() - first.getWidth()) / 2;

		ImageGrid firstCopy = first.apply(new Margin(halfMaxHeight, halfMaxHeight, halfMaxWidth, halfMaxWidth));

		// On va ensuite grandir au besoin l'image sur une ou 2 dimensions
		if (parameters.getWidthGrowFactor() != null)
		{
			// The grow factor is a percentage split over both sides, so each side gets half of it,
			// computed from the original width and not the centred copy. Width 100 with factor 20
			// gives 10 px on the left and 10 px on the right, 20 % in total.
			int increaseWidth = (int) (first.getWidth() * (parameters.getWidthGrowFactor() / 200f));
			firstCopy = firstCopy.prependX(increaseWidth).appendX(increaseWidth);
		}

		if (parameters.getHeightGrowFactor() != null)
		{
			// Same half-per-side split as for the width, based on the original height of the first
			// image.
			int increaseHeight = (int) (first.getHeight() * (parameters.getHeightGrowFactor() / 200f));
			firstCopy = firstCopy.prependY(increaseHeight).appendY(increaseHeight);
		}

		// Puis on replace la nouvelle image dans la liste
		return imagesGrids.replace(first, firstCopy);
	}

	/**
	 * Suppression des marges non occupées par au moins une image.<br />
	 * Le minimal est calculé entre toutes les marges intermédiaires.
	 * 
	 * @param imagesGrids
	 * @return une liste constituée d'ImageGrid ne dépassant pas de toutes petites
	 *         zones
	 */
	private List<ImageGrid> trimImagesToBiggest(List<ImageGrid> imagesGrids)
	{
		// On commence par trouver les bords maximaux de toutes les images
		Lazy<Integer> maxX = Lazy.of(() -> imagesGrids.flatMap(ImageGrid::getGrid).map(Tuple2::_1).map(Point::getX).max().get() + 1);
		// Lazy keeps this scan over every pixel of every image to one run, although the value is
		// requested many times. The +1 gives a bound one past the last coordinate.
		Lazy<Integer> maxY = Lazy.of(() -> imagesGrids.flatMap(ImageGrid::getGrid).map(Tuple2::_1).map(Point::getY).max().get() + 1);

		// Gérer les colonnes
		// On regarde si une colonne est entièrement vide par rapport aux autres images
		List<List<Integer>> notEmptyColumns = imagesGrids
			.map(ImageGrid::getGrid)
			// On regroupe les points par X, ainsi on a maintenant les coordonnées des points pour chaque abscisse
			.map(m -> m.groupBy(t -> t._1().getX()))
			// On exclut les colonnes avec au moins un point coloré
			.map(m -> m.filterValues(m2 -> m2.values().forAll(Pixel.TRANSPARENT::equals)))
			// On garde juste les abscisses, et ainsi on a la liste de toutes les abscisses à conserver
			.map(Map::keySet)
			.map(Value::toList)
			.map(List::sorted)
			.map(l -> List.range(0, maxX.get()).removeAll(l));

		// Gérer les lignes
		// On regarde si une ligne est entièrement vide par rapport aux autres images
		List<List<Integer>> notEmptyLines = imagesGrids
			.map(ImageGrid::getGrid)
			// On regroupe les points par Y, ainsi on a maintenant les coordonnées des points pour chaque ordonnée
			.map(m -> m.groupBy(t -> t._1().getY()))
			// On exclut les lignes avec au moins un point coloré
			.map(m -> m.filterValues(m2 -> m2.values().forAll(Pixel.TRANSPARENT::equals)))
			// On garde juste les ordonnées, et ainsi on a la liste de toutes les ordonnées à conserver
			.map(Map::keySet)
			.map(Value::toList)
			.map(List::sorted)
			.map(l -> List.range(0, maxY.get()).removeAll(l));

		// Enfin, on garde le minimum possible afin de ne pas tronquer les images tout
		// en réduisant au maximum les marges transparentes en pixels
		int minLeftMargin = notEmptyColumns.map(l -> l.min().getOrElse(0) - 1).min().getOrElse(-1);
		// Bounds are one outside the kept range, taking the widest span over all images so that no
		// image loses a coloured column. If nothing is found, the defaults -1 and maxX keep
		// everything.
		int minRightMargin = notEmptyColumns.map(l -> l.max().getOrElse(maxX.get()) + 1).max().getOrElse(maxX.get());

		// Same rule for rows as for columns.
		int minTopMargin = notEmptyLines.map(l -> l.min().getOrElse(0) - 1).min().getOrElse(-1);
		int minBottomMargin = notEmptyLines.map(l -> l.max().getOrElse(maxY.get()) + 1).max().getOrElse(maxY.get());

		return imagesGrids.map(i -> i.trimColumns(minLeftMargin, minRightMargin).trimLines(minTopMargin, minBottomMargin));
	}

	/**
	 * Ecriture des images résultantes sur leur fichier de sortie
	 * 
	 * @param parameters
	 * @param imagesGrids
	 */
	private void writeImages(Parameters parameters, List<ImageGrid> imagesGrids)
	{
		// mkdir creates one level only and just returns false if the folder already exists.
		parameters.getOutputFolder().toFile().mkdir();
		// Each failed write stays inside its Try and is logged, so the other images are still written.
		imagesGrids
			.map(t -> Tuple.of(t.toImage(), parameters.getOutputFolder().resolve(t.getPath().getFileName())))
			.forEach(t -> Try.run(() -> ImageIO.write(t._1, "png", t._2.toFile()))
				.onFailure(e -> log.error("Impossible d'enregistrer {}", t._2, e)));
	}

	private void displayMargins(List<Tuple3<ImageGrid, Margin, Float>> bestMatches)
	{
		// indexOf uses equality, so identical tuples would all show the first index.
		log.info(bestMatches.map(t -> Tuple.of(bestMatches.indexOf(t), t._2, t._1.getPath(), t._3)).mkString("\n", "\n", ""));
	}

	/**
	 * Remplacement de l'image petite par sa version positionnée et paddée sur 0
	 * 
	 * @param imagesGrids
	 * @param smallest
	 * @param smallestResized
	 * @return
	 */
	private List<ImageGrid> replaceByResizedImage(List<ImageGrid> imagesGrids, ImageGrid smallest, ImageGrid smallestResized)
	{
		// Il faut récupérer l'image smallest dans la liste pour pouvoir la remplacer
		// car la liste n'a pas été updaté
		ImageGrid smallestInList = imagesGrids.find(t -> t == smallest).get();
		// replace matches the first element equal to smallestInList.
		return imagesGrids.replace(smallestInList, smallestResized);
	}

	/**
	 * Recherche exhaustive de toutes les possibilités du meilleur placement afin de
	 * faire coincider le plus de pixels possibles entre les 2 images.
	 * 
	 * @param smallest
	 * @param tallest
	 * @return
	 */
	private Tuple2<Margin, Float> findBestMatch(ImageGrid smallest, ImageGrid tallest)
	{
		// Déroulage des limites de chaque marge en amont afin d'avoir une liste linéaire à itérer par la suite
		List<Margin> margins = List.rangeClosed(0, tallest.getHeight() - smallest.getHeight())
			.flatMap(y -> List.rangeClosed(0, tallest.getWidth() - smallest.getWidth())
				.map(x -> new Margin(y, ((tallest.getHeight() - smallest.getHeight()) - y), x, ((tallest.getWidth() - smallest.getWidth()) - x))));

		Map<Margin, Float> scores = API.Map();
		for (int i = 0; i < margins.size(); i++)
		{
			log.debug("Test de la marge {}/{}", Strings.padStart(String.valueOf(i + 1), String.valueOf(margins.length()).length(), ' '), margins.length());
			Margin margin = margins.get(i);
			// Each margin pads smallest to the size of tallest, then the score from compare is
			// kept for that margin.
			scores = scores.put(
				Tuple.of(margin, smallest.apply(margin))
					.map2(tallest::compare));
		}

		// There are (dh+1)*(dw+1) candidates, never zero here because tallest is at least as large
		// on both axes. Differences of 10 by 5 give 66 placements.
		return scores.maxBy(Tuple2::_2).get();
	}

	/**
	 * On s'assure avant tout traitement que la première image est la plus grande.Il
	 * s'agit soit de la première de la liste, soit (comme c'est possible) on fait
	 * remonter la liste sur l'image la plus grande en cherchant (max sur la largeur
	 * puis sur la hauteur) en sachant que la liste est une liste cyclique.
	 * 
	 * @param imagesGrids
	 * @return
	 */
	private List<ImageGrid> slideImagesToFirstMaxSize(List<ImageGrid> imagesGrids)
	{
		// Afin de déplacer tous les éléments en une seule fois, on cherche l'image
		// la plus large (puis la plus haute)
		int indexOfMaxSize = imagesGrids.indexOf(imagesGrids.maxBy(Comparator.comparingInt(ImageGrid::getWidth).thenComparingInt(ImageGrid::getHeight)).get());

		// Puis on décale tous les éléments précédents en fin de liste
		// [A,B,C,D] with the largest at index 2 becomes [C,D,A,B].
		return imagesGrids.subSequence(indexOfMaxSize).appendAll(imagesGrids.subSequence(0, indexOfMaxSize));
	}

}
